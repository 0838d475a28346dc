/*
 * Wraps a CTA action with its type and style map. It forwards asset loading to the action, relays
 * the action's completion to its own caller, and converts itself into BSKCTACall.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKCTACall;
import com.jalmetix.jalmetixSDK.sdk.interfaces.LoadAssetsDelegate;
import com.jalmetix.jalmetixSDK.sdk.interfaces.StaggedFileDelegate;

import java.io.File;
import java.util.Map;

public class CTACallModel implements LoadAssetsDelegate, StaggedFileDelegate
{
    public int type;
    public Map<String, String> style;
    public CTAActionModel action;
    private transient LoadAssetsDelegate __delegate;

    /**
     * action must be non-null; this object is passed as the action's delegate, so the action's end
     * comes back through LoadAssets_end below.
     */
    public void loadAssets(LoadAssetsDelegate delegate)
    {
        __delegate = delegate;
        action.loadAssets(this);
    }

    /**
     * Ignores the ID it receives and reports 0 to the stored delegate.
     */
    @Override
    public void LoadAssets_end(long ID)
    {
        if (__delegate != null)
            __delegate.LoadAssets_end(0);
    }

    /**
     * Staged file callbacks do nothing here, because files are fetched by the action rather than
     * by this call.
     */
    @Override
    public void StaggedFile_hqSuccess(String ID, File file) {

    }

    @Override
    public void StaggedFile_lqSuccess(String ID, File file) {

    }

    public BSKCTACall objBSKCTACall()
    {
        BSKCTACall bsk = new BSKCTACall();

        bsk.type = type;
        bsk.action = action.objBSKCTAAction();
        bsk.style = style;

        return bsk;
    }
}
