/*
 * Fills the signed-in user's name, role and company with fixed sample text, then connects the
 * printer helper. Only if that connection succeeds does it render and print one label for each
 * type and alignment pair, showing each rendered image in the preview. The loop runs on a
 * main-thread Handler, and typesc and alignsc carry the position from one run to the next.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.LabelBuilder;
import com.dalmeria.inevent.helper.PrinterHelper;

import java.io.File;

public class LabelGeneratorActivity extends Activity {

    /**
     * Built in onCreate, once the activity has a context, with a fixed device address. onCreate
     * starts printing only when connect() returns true.
     */
    PrinterHelper printerHelper;
    ImageView preview;
    /**
     * Cursors into aligns and types. alignsc wraps first, like the low digit of a counter, and
     * typesc reaching types.length ends the loop.
     */
    private int alignsc = 0;
    private int typesc = 0;
    private String[] aligns = {"right"};
    /** Printer types as LabelBuilder.Mode reads them: a QR code with all three texts, then none. */
    private String[] types = {"2111", "0111"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_generator);
        Person user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();

        this.preview = (ImageView) findViewById(R.id.preview);
        // Sample values, so every label is rendered from the same long strings.
        user.setName("Joana Exemplo Pereira");
        user.setRole("CTO @ Empresa Exemplo com muito orgulho");
        user.setCompany("Alguma coisa muito extensa poderiamos por aqui!");

        printerHelper = new PrinterHelper("B8:27:EB:98:BE:9D", this);
        if (printerHelper.connect()) {
            loop(user);
        }



    }

    // Cycles through every type/align combination, rendering and printing one label every 3 seconds
    private void loop(final Person user) {
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventPrinter eventPrinter = EventPrinter.placeholder();
                String type = types[typesc];
                String align = aligns[alignsc];
                eventPrinter.setType(type);
                eventPrinter.setAlign(align);
                LabelBuilder labelBuilder = new LabelBuilder(eventPrinter);
                File file = labelBuilder.build(LabelGeneratorActivity.this, user);
                preview.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                // The counters move before printing, but type was already read. With one align and
                // two types, the first run prints 2111 and sets typesc to 1. The second run
                // prints 0111 and sets typesc to 2, so 2 < 2 fails and nothing more is posted.
                if (alignsc == aligns.length - 1) {
                    alignsc = 0;
                    typesc++;
                } else {
                    alignsc++;
                }
                printerHelper.print(file, type);

                if (typesc < types.length) {
                    handler.postDelayed(this, 3000);
                }
            }
        });


    }
}
