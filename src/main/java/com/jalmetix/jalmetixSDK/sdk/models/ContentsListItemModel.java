/*
 * One entry in a contents list. It holds a content or a URL content with its notification date and
 * its view and pin flags, and converts to BSKContentsListItem.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKContentsListItem;

import java.util.Date;

public class ContentsListItemModel
{
    public ContentModel content;
    public URLContentModel urlContent;
    public Date notifDate;

    public Boolean isViewed = false;
    public Boolean isPinned = false;

    public int out_counter = 0;

    /**
     * True only when a URL content exists and has a non-null url.
     */
    public Boolean isURLContent()
    {
        return urlContent != null && urlContent.url != null;
    }

    /**
     * isViewed and out_counter are not copied into the result.
     */
    public BSKContentsListItem objBSKContentsListItem()
    {
        BSKContentsListItem bsk = new BSKContentsListItem();

        bsk.content = content==null ? null : content.objBSKContent();
        bsk.urlContent = urlContent!=null ? urlContent.objBSKURLContent() : null;
        bsk.isPinned = isPinned;
        bsk.notifDate = notifDate;

        return bsk;
    }
}
