package com.lanmetro.base.ui.activity.qid;

/**
 * Base UI side of the QID account detail page (the page itself is QBW_QidDetailActivity): the
 * looks a caller can ask for with the "QID_DETAIL_STYLE" extra.
 */
public class QBU_QidDetailFragment {

    /**
     * The look of the QID detail page. There is one.
     */
    public enum QidDetailStyle {
        STYLE_2
    }
}
