package com.bririzo.core.document;

/**
 * Licence feature check: asks the engine whether the licence grants an ability.
 */
public class CPDFAbility {

    private CPDFAbility() {
    }

    public static boolean checkAbility(Ability ability) {
        if (ability == null) {
            return false;
        }
        return nativeCheckAbility(ability.id);
    }

    public enum Ability {
        EDIT_TEXT(1),
        EDIT_IMAGE(2);

        public int id;

        Ability(int id) {
            this.id = id;
        }
    }

    private static native boolean nativeCheckAbility(int ability);
}
