/*
 * Groups ZXing barcode formats into named sets that CameraManager2 combines into decode hints.
 * ONE_D_FORMATS is the six product formats plus the five industrial formats, eleven in all.
 */
package app.barcode.camera;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.EnumSet;

public final class DecodeFormats {

    public static final EnumSet QR_CODE_FORMATS;
    public static final EnumSet DATA_MATRIX_FORMATS;
    public static final EnumSet AZTEC_FORMATS;
    public static final EnumSet PDF417_FORMATS;
    public static final EnumSet PRODUCT_FORMATS;
    public static final EnumSet INDUSTRIAL_FORMATS;
    public static final EnumSet ONE_D_FORMATS;

    static {
        QR_CODE_FORMATS = EnumSet.of(BarcodeFormat.QR_CODE);
        DATA_MATRIX_FORMATS = EnumSet.of(BarcodeFormat.DATA_MATRIX);
        AZTEC_FORMATS = EnumSet.of(BarcodeFormat.AZTEC);
        PDF417_FORMATS = EnumSet.of(BarcodeFormat.PDF_417);
        PRODUCT_FORMATS = EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
                BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED);
        INDUSTRIAL_FORMATS = EnumSet.of(BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
                BarcodeFormat.ITF, BarcodeFormat.CODABAR);
        // 一维码 = 商品条码 + 工业条码
        ONE_D_FORMATS = EnumSet.copyOf((Collection) PRODUCT_FORMATS);
        ONE_D_FORMATS.addAll(INDUSTRIAL_FORMATS);
    }
}
