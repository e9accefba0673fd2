package com.teltavio.calendar.corelib;

//////////////////////////////////////////////////////////////////////////////////////////////////////
//                     EkadashiFastFactory: factory class to instantiate EkadashiFasts            //
//////////////////////////////////////////////////////////////////////////////////////////////////////
public final class EkadashiFastFactory {

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //                                       create()                                              //
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static EkadashiFast create(int fastIndex) {

        // Math.round rounds halves up, so 7 gives 3.5, then 4, and 8 also gives 4. For a negative
        // input, -3 gives -1.5, then -1.
        int masa = (int) Math.round(fastIndex / 2.0);
       // Even inputs give tithi 26 and odd inputs give 11. A negative odd value has remainder -1,
       // so it also counts as odd.
       boolean isGauraEkadashi = (fastIndex % 2 == 0);
        int tithi = 11;
        if (isGauraEkadashi) tithi = 26;
        return new EkadashiFast(masa, tithi);
    }
}
