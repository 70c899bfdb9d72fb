/*
 * Stand-in for dm77's barcodescanner (ZBar flavour): the text of one scanned code.
 */
package me.dm7.barcodescanner.zbar;

public class Result {

    private final String contents;

    public Result(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
