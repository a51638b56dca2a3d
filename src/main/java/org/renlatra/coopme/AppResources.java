/*
 * Groups hard-coded integer identifiers into nested holder classes by kind: attributes, booleans,
 * colours, drawables, view ids, strings, mipmaps, layouts and styleables. Other code reads them as
 * static fields. Every field is public static and not final. Each value is therefore assigned when
 * its nested class is first initialized, is not inlined into callers at compile time, and can be
 * reassigned by any code at runtime. Nothing in the file reads its own fields, except that the
 * styleable array repeats the two extra attribute values.
 */
package org.renlatra.coopme;

/**
 * Resource ID holder.
 */
public final class AppResources {

    // ===== Attribute Resources =====
    
    public static final class AttrResources {
        /**
         * The nine attribute values run consecutively, each exactly one above the previous, from
         * attrA to attrI.
         */
        public static int attrA = 2130903040;
        public static int attrB = 2130903041;
        public static int attrC = 2130903042;
        public static int attrD = 2130903043;
        public static int attrE = 2130903044;
        public static int attrF = 2130903045;
        public static int attrG = 2130903046;
        public static int attrH = 2130903047;
        public static int attrI = 2130903048;
    }

    /**
     * These two values also appear, in the same order, as the elements of
     * StyleableResources.styleableAttrs. Changing one side without the other breaks that match.
     */
    public static final class AttrExtraResources {
        public static int attrExtraA = 2130968935;
        public static int attrExtraB = 2130968936;
    }

    // ===== Boolean Resources =====
    
    public static final class BoolResources {
        /**
         * The two boolean identifiers are not adjacent, so no arithmetic between them is
         * meaningful.
         */
        public static int boolA = 2131689477;
        public static int boolB = 2131689661;
    }

    // ===== Color Resources =====
    
    public static final class ColorResources {
        /**
         * The first three colour values are consecutive; colorD and colorE sit further up with
         * gaps between them.
         */
        public static int colorA = 2131099693;
        public static int colorB = 2131099694;
        public static int colorC = 2131099695;
        public static int colorD = 2131099745;
        public static int colorE = 2131099752;
    }

    // ===== Drawable Resources =====
    
    public static final class DrawableResources {
        /**
         * Drawable values ascend with gaps, for example from drawableB to drawableC the value
         * jumps from 2131230801 to 2131230805. Code must not derive one drawable from another by
         * adding an offset.
         */
        public static int drawableA = 2131230800;
        public static int drawableB = 2131230801;
        public static int drawableC = 2131230805;
        public static int drawableD = 2131230806;
        public static int drawableE = 2131230807;
        public static int drawableF = 2131230808;
        public static int drawableG = 2131230817;
        public static int drawableH = 2131230837;
        public static int drawableI = 2131230838;
        public static int drawableJ = 2131230839;
        public static int drawableK = 2131230840;
        public static int drawableL = 2131230841;
        public static int drawableM = 2131230842;
        public static int drawableN = 2131230843;
        public static int drawableO = 2131230844;
        public static int drawableP = 2131230845;
        public static int drawableQ = 2131230848;
        public static int drawableR = 2131230849;
        public static int drawableS = 2131230850;
        public static int drawableT = 2131230851;
        public static int drawableU = 2131230866;
        public static int drawableV = 2131230867;
        public static int drawableW = 2131230868;
        public static int drawableX = 2131230869;
        public static int drawableY = 2131230870;
        public static int drawableZ = 2131230871;
        /**
         * Unlike the literals above, these two fields copy their values from fields of another
         * class when DrawableResources is first initialized.
         */
        public static int iconVisible = R.drawable.icon_visible;
        public static int iconHidden = R.drawable.icon_hidden;
    }

    // ===== ID Resources =====
    
    public static final class IdResources {
        // View IDs
        public static int idA = 2131296259;
        /**
         * From idB onward the values ascend without repeats, and the idCap and trailing groups
         * continue the same run. idA sits far below idB.
         */
        public static int idB = 2131296324;
        public static int idC = 2131296325;
        public static int idD = 2131296329;
        public static int idE = 2131296338;
        public static int idF = 2131296339;
        public static int idG = 2131296340;
        public static int idH = 2131296341;
        public static int idI = 2131296349;
        public static int idJ = 2131296367;
        public static int idK = 2131296369;
        public static int idL = 2131296370;
        public static int idM = 2131296371;
        public static int idN = 2131296372;
        public static int idO = 2131296373;
        public static int idP = 2131296389;
        public static int idQ = 2131296390;
        public static int idR = 2131296394;
        public static int idS = 2131296402;
        public static int idT = 2131296414;
        public static int idU = 2131296415;
        public static int idV = 2131296436;
        public static int idW = 2131296437;
        public static int idX = 2131296446;
        public static int idY = 2131296457;
        public static int idZ = 2131296458;
        
        /**
         * The idCap group picks up directly after idZ: 2131296458 is followed by 2131296459.
         */
        public static int idCapA = 2131296459;
        public static int idCapB = 2131296460;
        public static int idCapC = 2131296461;
        public static int idCapD = 2131296462;
        public static int idCapE = 2131296463;
        public static int idCapF = 2131296464;
        public static int idCapG = 2131296465;
        public static int idCapH = 2131296466;
        public static int idCapI = 2131296483;
        public static int idCapJ = 2131296484;
        public static int idCapK = 2131296485;
        public static int idCapL = 2131296486;
        public static int idCapM = 2131296529;
        public static int idCapN = 2131296533;
        public static int idCapO = 2131296553;
        public static int idCapP = 2131296557;
        public static int idCapQ = 2131296558;
        public static int idCapR = 2131296559;
        public static int idCapS = 2131296560;
        public static int idCapT = 2131296561;
        public static int idCapU = 2131296562;
        public static int idCapV = 2131296563;
        public static int idCapW = 2131296583;
        public static int idCapX = 2131296584;
        public static int idCapY = 2131296585;
        public static int idCapZ = 2131296600;
        
        /**
         * The trailing group continues the ascending run, starting one above idCapZ.
         */
        public static int idA0 = 2131296601;
        public static int idB0 = 2131296602;
        public static int idC0 = 2131296607;
        public static int idD0 = 2131296608;
        public static int idE0 = 2131296609;
        public static int idF0 = 2131296610;
        public static int idG0 = 2131296614;
        public static int idH0 = 2131296637;
    }

    // ===== String Resources =====
    
    public static final class StringResources {
        /**
         * String values ascend but are not contiguous, for example stringC to stringD skips one
         * value.
         */
        public static int stringA = 2131623963;
        public static int stringB = 2131623964;
        public static int stringC = 2131623965;
        public static int stringD = 2131623967;
        public static int stringE = 2131623968;
        public static int stringF = 2131623969;
        public static int stringG = 2131623992;
        public static int stringH = 2131623993;
        public static int stringI = 2131623994;
        public static int stringJ = 2131623995;
        public static int stringK = 2131623996;
        public static int stringL = 2131623997;
        public static int stringM = 2131623998;
        public static int stringN = 2131623999;
        public static int stringO = 2131624000;
        public static int stringP = 2131624001;
        public static int stringQ = 2131624002;
        public static int stringR = 2131624026;
        public static int stringS = 2131624027;
    }

    // ===== Mipmap Resources =====
    
    public static final class MipmapResources {
        /**
         * The four mipmap values are consecutive.
         */
        public static int mipmapA = 2131558400;
        public static int mipmapB = 2131558401;
        public static int mipmapC = 2131558402;
        public static int mipmapD = 2131558403;
    }

    // ===== Layout Resources =====
    
    public static final class LayoutResources {
        /**
         * Layout values ascend with gaps, so they cannot be derived from one another.
         */
        public static int layoutA = 2131492892;
        public static int layoutB = 2131492893;
        public static int layoutC = 2131492898;
        public static int layoutD = 2131492899;
        public static int layoutE = 2131492900;
        public static int layoutF = 2131492901;
        public static int layoutG = 2131492913;
        public static int layoutH = 2131492914;
        public static int layoutI = 2131492915;
    }

    // ===== Styleable Resources =====
    
    public static final class StyleableResources {
        /**
         * The array is mutable and not final, so both the reference and its elements can be
         * changed. Its elements equal attrExtraA and attrExtraB, in that order.
         */
        public static int[] styleableAttrs = { 2130968935, 2130968936 };

        // Indices (0-based offsets into styleableAttrs)
        public static int styleableEnabled = 1;
        /**
         * These indices select from styleableAttrs: styleableEnabled = 1 picks 2130968936 (the
         * attrExtraB value), and styleableUnused = 0 picks 2130968935 (the attrExtraA value).
         */
        public static int styleableUnused = 0;
    }
}
