package com.privavik.pulse.client.trans.ui;

/**
 * A widget whose background another widget paints.
 */
public interface ITransBackgroundContributorAware {

	void setBackgroundContributor(ITransBackgroundContributor backgroundContributor);
}
