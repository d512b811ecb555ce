/*
 * Base page for progress screens: it never allows going back and never reports itself complete.
 * Going forward returns the stored result when one is set, otherwise a plain next. Subclasses
 * start the processors and report which one is running.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.machine.IPausable;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import java.util.List;

public abstract class AbstractProgressPage
	extends TitledContentPage
{
	protected List<Processor> processors;
	/**
	 * Null means goForward returns a plain next; a subclass can store another result here, such as
	 * a jump, to redirect the sequence.
	 */
	protected SequenceResult result = null;

	public AbstractProgressPage( TextKey titleKey )
	{
		super( titleKey );
	}

	public boolean canGoBack( )
	{
		return false;
	}

	public SequenceResult goBackward( )
	{
		return SequenceResult.createBack( );
	}

	@Override
	public SequenceResult goForward( )
	{
		if( result != null )
			return result;

		return SequenceResult.createNext( );
	}

	@Override
	public boolean isComplete( )
	{
		return false;
	}

	/**
	 * The argument must be non-null, because getType() is called on it.
	 */
	protected boolean isJumpResult( SequenceResult result )
	{
		return result.getType( ).equals( SequenceResult.SequenceResultType.JUMP );
	}

	public abstract void startProcessors( IPausable paused,
										  List<Processor> processors );
	
	public abstract Processor getRunningProcessor();
}
