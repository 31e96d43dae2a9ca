/*
 * Stand-in for the ST25 SDK's product identification: the maker's library can't be had here.
 * An ISO 15693 UID (most significant byte first) is E0, the manufacturer code, then the IC
 * reference; ST's code is 0x02 and the ST25DV IC references are 0x24 to 0x27.
 */
package com.st.st25sdk;

import com.st.st25android.AndroidReaderInterface;

public class TagHelper {
    public enum ProductID {
        PRODUCT_ST_ST25DV,
        PRODUCT_GENERIC_TYPE5
    }

    /** Asks the tag first, so a tag that has left the field gives TAG_NOT_IN_THE_FIELD. */
    public static ProductID identifyTypeVProduct(AndroidReaderInterface readerInterface, byte[] uid) throws STException {
        readerInterface.getTag();
        // Any tag that is not an ST25DV is PRODUCT_GENERIC_TYPE5 here, and other ST products are
        // not told apart.
        boolean st25dv = uid.length == 8 && uid[1] == 0x02 && uid[2] >= 0x24 && uid[2] <= 0x27;
        return st25dv ? ProductID.PRODUCT_ST_ST25DV : ProductID.PRODUCT_GENERIC_TYPE5;
    }
}
