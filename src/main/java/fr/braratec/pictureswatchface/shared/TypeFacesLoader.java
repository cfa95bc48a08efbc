package fr.braratec.pictureswatchface.shared;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import fr.braratec.pictureswatchface.R;

/**
 * Class that produces global custom typefaces to use.
 */
public class TypeFacesLoader {

    /**
     * Tag for entries whose Typeface is prebuilt in the enum. loadFonts copies these as they are.
     */
    private static final int DEFAULT = 0;
    /**
     * Tag for entries that loadFonts reads from assets at the path given by the entry's path
     * resource.
     */
    private static final int CUSTOM  = 1;

    private static final Typeface TYPE_FACE_DEFAULT_1 = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    private static final Typeface TYPE_FACE_DEFAULT_2 = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    private static final Typeface TYPE_FACE_DEFAULT_3 = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
    private static final Typeface TYPE_FACE_DEFAULT_4 = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);

    private static boolean      sFontsLoaded = false;
    /**
     * Cache indexed by enum ordinal, with one slot per constant, made by loadFonts: sized here, it
     * would need TypeFace's values while TypeFace, initialized first, still waits for this class.
     */
    private static Typeface[] sTypeFaces;

    /**
     * Indicate which typeface to create
     */
    public enum TypeFace {
        /**
         * The ordinal of each constant is the typeface number that getTypeface and getIconFor
         * take. Reordering or inserting constants changes which font a stored number selects. The
         * resource suffixes do not follow this order, so TYPE_FACE_5 uses name_6. DEFAULT entries
         * carry path 0, which is never read.
         */
        TYPE_FACE_1(DEFAULT, R.string.typeface_default_name_1, 0,                    0,                    TYPE_FACE_DEFAULT_1),
        TYPE_FACE_2(DEFAULT, R.string.typeface_default_name_2, 0,                    0,                    TYPE_FACE_DEFAULT_2),
        TYPE_FACE_3(DEFAULT, R.string.typeface_default_name_3, 0,                    0,                    TYPE_FACE_DEFAULT_3),
        TYPE_FACE_4(DEFAULT, R.string.typeface_default_name_4, 0,                    0,                    TYPE_FACE_DEFAULT_4),
        TYPE_FACE_5(CUSTOM,  R.string.typeface_custom_name_6,  R.string.typeface_custom_path_6, 0,     null),
        TYPE_FACE_6(CUSTOM,  R.string.typeface_custom_name_5,  R.string.typeface_custom_path_5, 0,     null),
        TYPE_FACE_7(CUSTOM,  R.string.typeface_custom_name_7,  R.string.typeface_custom_path_7, 0,     null),
        TYPE_FACE_8(CUSTOM,  R.string.typeface_custom_name_13, R.string.typeface_custom_path_13, 0,    null),
        TYPE_FACE_9(CUSTOM,  R.string.typeface_custom_name_14, R.string.typeface_custom_path_14, 0,    null),
        TYPE_FACE_10(CUSTOM, R.string.typeface_custom_name_1,  R.string.typeface_custom_path_1, 0,     null),
        TYPE_FACE_11(CUSTOM, R.string.typeface_custom_name_2,  R.string.typeface_custom_path_2, 0,     null),
        TYPE_FACE_12(CUSTOM, R.string.typeface_custom_name_3,  R.string.typeface_custom_path_3, 0,     null),
        TYPE_FACE_13(CUSTOM, R.string.typeface_custom_name_4,  R.string.typeface_custom_path_4, 0,     null),
        TYPE_FACE_14(CUSTOM, R.string.typeface_custom_name_8,  R.string.typeface_custom_path_8, 0,     null),
        TYPE_FACE_15(CUSTOM, R.string.typeface_custom_name_9,  R.string.typeface_custom_path_9, 0,     null),
        TYPE_FACE_16(CUSTOM, R.string.typeface_custom_name_10, R.string.typeface_custom_path_10, 0,    null),
        TYPE_FACE_17(CUSTOM, R.string.typeface_custom_name_11, R.string.typeface_custom_path_11, 0,    null),
        TYPE_FACE_18(CUSTOM, R.string.typeface_custom_name_12, R.string.typeface_custom_path_12, 0,    null),
        TYPE_FACE_19(CUSTOM, R.string.typeface_custom_name_15, R.string.typeface_custom_path_15, 0,    null),
        TYPE_FACE_20(CUSTOM, R.string.typeface_custom_name_16, R.string.typeface_custom_path_16, 0,    null);

        private int       mType;
        private int       mNameRes;
        private int    mIconRes;
        private int    mPathRes;
        private Typeface mTypeface;

        /**
         * Argument order is path before icon, while the fields are assigned icon first. Constant
         * rows must follow this argument order.
         */
        TypeFace(final int type, int nameRes, int pathRes, int iconRes, final Typeface typeface) {
            mType = type;
            mNameRes = nameRes;
            mIconRes = iconRes;
            mPathRes = pathRes;
            mTypeface = typeface;
        }

        public int getType() {
            return mType;
        }

        public String getName(Context context) {
            return context.getString(mNameRes);
        }

        public Drawable getIcon(Context context) {
            // Entries without an icon of their own show the placeholder typeface icon.
            return context.getDrawable(mIconRes != 0 ? mIconRes : R.drawable.ic_typeface);
        }

        public String getPath(Context context) {
            return context.getString(mPathRes);
        }

        public Typeface getTypeface() {
            return mTypeface;
        }

        /**
         * Retrieve the icon associated with {tf}
         * @param context context for obtain resources
         * @param tf indicate which font's icon to return
         * @return corresponding icon
         */
        public static Drawable getIconFor(Context context, final int tf) {
            // tf is an enum ordinal. Any value outside 0..values().length-1 throws
            // ArrayIndexOutOfBoundsException.
            return values()[tf].getIcon(context);
        }

        /**
         * Names come out in ordinal order, so index i here is typeface number i in getTypeface.
         */
        public static String[] getTypefacesNames(Context context) {
            String[] names = new String[values().length];

            for (int i = 0; i < values().length; i++) {
                names[i] = values()[i].getName(context);
            }

            return names;
        }

        public static Drawable[] getIcons(Context context) {
            Drawable[] icons = new Drawable[values().length];

            for (int i = 0; i < values().length; i++) {
                icons[i] = values()[i].getIcon(context);
            }

            return icons;
        }
    }

    /**
     * Returns the required typeface.
     *
     * @param context        the context to extract the assets from
     * @param typefaceNumber the number of the typeface that is required
     * @return the typeface
     */
    public static Typeface getTypeface(Context context, final int typefaceNumber) {
        // Fonts load on the first call only. The context is used just for that first load.
        if (!sFontsLoaded) {
            loadFonts(context);
        }
        // typefaceNumber is the enum ordinal, the same index used by getTypefacesNames.
        return sTypeFaces[typefaceNumber];
    }

    /**
     * Returns the list of available typeface.
     *
     * @param context        the context to extract the assets from
     * @return the list of available typeface
     */
    public static Typeface[] getTypefaces(Context context) {
        if (!sFontsLoaded) {
            loadFonts(context);
        }
        // Returns the cache array itself, so writes by a caller change what later calls return.
        return sTypeFaces;
    }

    /**
     * Loads all the fonts from the enumeration.
     */
    private static void loadFonts(Context context) {
        sTypeFaces = new Typeface[TypeFace.values().length];
        // If createFromAsset throws, the flag is never set and the next call reloads every slot.
        for (int k = 0; k < TypeFace.values().length; k++) {
            if (TypeFace.values()[k].getType() == DEFAULT) {
                sTypeFaces[k] = TypeFace.values()[k].getTypeface();
            } else {
                sTypeFaces[k] = Typeface.createFromAsset(context.getAssets(), TypeFace.values()[k].getPath(context));
            }
        }

        // Set only after every slot is filled, so a true flag means the whole array is populated.
        sFontsLoaded = true;
    }
}
