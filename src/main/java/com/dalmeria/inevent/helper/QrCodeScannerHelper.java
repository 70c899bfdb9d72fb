/*
 * Wraps a ZBar scanner view as its result handler and passes each scanned text to the listener
 * through onScannedQrCode. It starts, stops and resumes the camera in mCameraType, and
 * toggleCamera switches between the two cameras. verifyQrCode then resolves a code against the
 * local Person table. A number is looked up as a person id, and any other text by the qrCode or
 * ebQrCode column. A local match is reported through onQrCodeVerificationSuccess. A miss, or
 * skipPreCache set, hands the code or id to onQrCodeVerificationNeedsApi, and "" or "0" reports
 * failure.
 */
package com.dalmeria.inevent.helper;

import android.os.Handler;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Person;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class QrCodeScannerHelper implements ZBarScannerView.ResultHandler {

    private static final int REAR_CAMERA = 0;
    private static final int FRONTAL_CAMERA = 1;

    private ScannerListener mScannerListener;
    private ZBarScannerView mScannerView;
    private int mCameraType;
    private Dao<Person, Integer> personDao;

    private boolean skipPreCache = false;

    public QrCodeScannerHelper(ZBarScannerView scannerView, ScannerListener scannerListener) {
        // The front camera is the default; the three-argument constructor switches to the rear one
        // after this runs.
        mCameraType = FRONTAL_CAMERA;
        mScannerListener = scannerListener;
        mScannerView = scannerView;
        mScannerView.setResultHandler(this);
        try {
            // If this throws, personDao stays null. The lookups in verifyQrCode then throw inside
            // their catch blocks, so every non-empty code ends up at onQrCodeVerificationNeedsApi.
            personDao = ContentHelper.getDbHelper(mScannerView.getContext()).getPersonDao();
        } catch (SQLException e) {
        }
    }

    public QrCodeScannerHelper(ZBarScannerView scannerView, ScannerListener scannerListener, boolean rear) {
        this(scannerView, scannerListener);
        if (rear) {
            mCameraType = REAR_CAMERA;
        }
    }

    public void startCamera() {
        mScannerView.startCamera(mCameraType);
    }

    public void stopCamera() {
        mScannerView.stopCamera();
    }

    public void resumeCamera() {
        mScannerView.resumeCameraPreview(this);
    }

    public void toggleCamera() {
        if (mCameraType == FRONTAL_CAMERA) {
            mCameraType = REAR_CAMERA;
        } else {
            mCameraType = FRONTAL_CAMERA;
        }

        if (mScannerView != null) {
            mScannerView.stopCamera();
            // The restart runs 250 ms later on the calling thread's Looper and reads mCameraType
            // only then, so a second toggle inside that window changes which camera starts.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScannerView.startCamera(mCameraType);
                }
            }, 250);
        }
    }

    @Override
    public void handleResult(Result result) {
        mScannerListener.onScannedQrCode(result.getContents());
    }

    public boolean verifyQrCode(QrCodeScannerHelper.TYPE type, String code) {
        boolean success = false;
        Person person = null;
        // Only "" and "0" are rejected here; a null code throws NullPointerException at equals.
        if (!code.equals("") && !code.equals("0")) {
            try {
                // Text that isn't an int, such as "ABC" or "12345678901" (too big for int), throws
                // NumberFormatException and falls to the column lookup in the catch below.
                int id = Integer.parseInt(code);
                try {
                    person = personDao.queryForId(id);
                } catch (Exception e) {
                }

                // skipPreCache sends the code to the API even when a local person exists;
                // returning true here means the check was deferred, not that it passed.
                if (person == null || skipPreCache) {
                    mScannerListener.onQrCodeVerificationNeedsApi(id);
                    return true;
                } else {
                    success = true;
                }
            } catch (Exception e) {
                try {
                    QueryBuilder<Person, Integer> qb = personDao.queryBuilder();
                    Where<Person, Integer> where = qb.where();
                    where.eq("qrCode", code).or().eq("ebQrCode", code);
                    qb.setWhere(where);
                    person = qb.queryForFirst();
                } catch (Exception e1) {

                }

                if (person == null || skipPreCache) {
                    mScannerListener.onQrCodeVerificationNeedsApi(code);
                    return true;
                } else {
                    success = true;
                }
            }
            if (success) {
                mScannerListener.onQrCodeVerificationSuccess(person);
            }
        } else {
            mScannerListener.onQrCodeVerificationFailed();
        }
        // Every non-empty code other than "0" either returns true early or sets success, so false
        // comes back only for "" or "0".
        return success;
    }

    public boolean isSkipPreCache() {
        return skipPreCache;
    }

    public void setSkipPreCache(boolean skipPreCache) {
        this.skipPreCache = skipPreCache;
    }

    public interface ScannerListener {
        void onQrCodeVerificationSuccess(Person person);

        void onQrCodeVerificationFailed();

        void onQrCodeVerificationNeedsApi(String qrCode);

        void onQrCodeVerificationNeedsApi(Integer personId);

        void onScannedQrCode(String s);
    }

    /**
     * Each constant carries a numeric id; BADGE_PRINT and BADGE_PRINT_EMAIL share 2.
     */
    public enum TYPE {
        SECTION_HEADER(-1),
        SPONSOR(1),
        BADGE_PRINT(2),
        BADGE_PRINT_EMAIL(2),
        CHECK_IN_ACTIVITY(3),
        CHECK_OUT_ACTIVITY(4),
        CHECK_IN_EVENT(5),
        CHECK_OUT_EVENT(6),
        GENERIC(7),
        ACCESS_CONTROL(8),
        LOGIN(9),
        LOGOUT(10),
        SEARCH_EVENTS(11),
        OFFLINE_SYNC(12),
        NFC_SYNC(13);

        private Integer id;

        TYPE(Integer id) {
            this.id = id;
        }

        /**
         * Scans in declaration order and returns the first match, so 2 always yields BADGE_PRINT.
         * An unknown or null id gives GENERIC, since equals(null) is false.
         */
        public static TYPE parseId(Integer id) {
            for (TYPE type : TYPE.values()) {
                if (type.id.equals(id)) {
                    return type;
                }
            }
            return TYPE.GENERIC;
        }

        public Integer getId() {
            return id;
        }
    }
}
