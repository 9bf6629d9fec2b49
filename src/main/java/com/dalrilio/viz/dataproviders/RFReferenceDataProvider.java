package com.dalrilio.viz.dataproviders;

import android.app.Activity;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;

/**
 * A data provider that shows another provider's data: "reference-id" names the source. It runs
 * again, and updates its own dependents, each time the source loads.
 */
public class RFReferenceDataProvider extends RFDataProvider
{
    /**
     * Null until execute finds a source; getXMLData returns 0 until then.
     */
    protected RFDataProvider mSource;

    public RFReferenceDataProvider(Activity activity, String name)
    {
        super(activity, name);
    }

    @Override
    public long getXMLData()
    {
        return mSource == null ? 0 : mSource.getXMLData();
    }

    @Override
    public boolean execute(RFObject caller) throws Exception
    {
        RFSandbox sandbox = getSandbox(false);
        String referenceId = getStringProperty("reference-id", null);
        RFDataProvider source = (sandbox == null || referenceId == null) ? null : sandbox.getDataProviderById(referenceId);
        // A missing sandbox, id or provider, or a reference to itself, returns false and keeps any
        // earlier source.
        if (source == null || source == this)
            return false;
        mSource = source;
        source.addReferenceProvider(this);
        // A source that has already loaded updates the dependents now instead of at its next load.
        if (source.getXMLData() != 0)
            updateDependentTargets();
        return true;
    }

    /** The data is the source's; nothing is parsed here. */
    @Override
    public void handleData(String data)
    {
    }
}
