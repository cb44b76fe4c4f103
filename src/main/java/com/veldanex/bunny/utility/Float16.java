package com.veldanex.bunny.utility;

public class Float16 {
    /**
     * A zero exponent field yields a signed zero, so subnormal values become zero. An all-ones
     * exponent field yields infinity or NaN.
     */
    public static float Convert(int i16bitFP) {
        return Float.intBitsToFloat(((i16bitFP & 0x7c00)==0 ? 0 : ((i16bitFP & 0x7fff)<<13) + ((i16bitFP & 0x7c00)==0x7c00 ? 0x70000000 : 0x38000000)) | ((i16bitFP & 0x8000)<<16));
    }
}
