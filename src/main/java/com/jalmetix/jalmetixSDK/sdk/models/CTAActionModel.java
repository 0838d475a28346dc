/*
 * Describes one call-to-action action and fetches the file it needs before reporting completion.
 * loadAssets stores the caller and asks APILogic for a staged file only for the play-sound type;
 * the high-quality callback then saves the file and reports the end. Any other type reports the
 * end at once.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKCTAAction;
import com.jalmetix.jalmetixSDK.sdk.interfaces.CTA_ENUMS;
import com.jalmetix.jalmetixSDK.sdk.interfaces.LoadAssetsDelegate;
import com.jalmetix.jalmetixSDK.sdk.interfaces.StaggedFileDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;

import java.io.File;
import java.util.List;

public class CTAActionModel implements StaggedFileDelegate
{
    public int type;
    public List<String> params;
    /**
     * Transient, so Gson neither writes nor reads it; it is replaced on each loadAssets call.
     */
    private transient LoadAssetsDelegate __delegate;
    public transient File assetFile;
    public int assetID;

    public void loadAssets(LoadAssetsDelegate delegate)
    {
        __delegate = delegate;

        boolean hasAssets = false;

        switch (type)
        {
            case CTA_ENUMS.CTA_ACTION_PLAY_SOUND:
                hasAssets = true;
                // params.get(0) is passed as the file path, so a play-sound action needs at least
                // one param.
                APILogic.shared().staggedFile("", params.get(0), "", this);
                break;
        }

        // Types with no assets report completion synchronously, with ID 0, before loadAssets
        // returns.
        if (!hasAssets)
            if (__delegate != null)
                __delegate.LoadAssets_end(0);
    }

    @Override
    public void StaggedFile_hqSuccess(String ID, File file)
    {
        assetFile = file;
        if (__delegate != null)
            __delegate.LoadAssets_end(0);
    }

    /**
     * Low-quality results are ignored, so completion waits for the high-quality callback.
     */
    @Override
    public void StaggedFile_lqSuccess(String ID, File file)
    {
    }

    public BSKCTAAction objBSKCTAAction()
    {
        BSKCTAAction bsk = new BSKCTAAction();

        bsk.type = type;
        bsk.params = params;

        return bsk;
    }
}
