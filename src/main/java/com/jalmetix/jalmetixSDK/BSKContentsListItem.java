package com.jalmetix.jalmetixSDK;

import java.util.Date;

public class BSKContentsListItem {

    /**
     * An item holds either content or urlContent.
     */
    public BSKContent content;
    public BSKURLContent urlContent;
    public java.lang.Boolean isPinned = false;
    public Date notifDate;

    /**
     * Needs both urlContent and its url, as for the SDK's own list items.
     */
    public java.lang.Boolean isURLContent() {
        return urlContent != null && urlContent.url != null;
    }

}
