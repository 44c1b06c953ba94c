package com.lanmetro.base.ui.activity.about;

/**
 * Base UI side of the software update page (the page itself is QBW_SoftwareUpdateFragment): the
 * looks a page can ask for.
 */
public class QBU_SoftwareUpdateFragment {

    /**
     * The look of the software update page. There is one.
     */
    public enum SoftwareUpdateStyle {
        STYLE_2
    }
}
