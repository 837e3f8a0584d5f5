/*
 * Base for the register fragments: on attach it requires the host context to implement
 * RegisterCallbacks, keeping it both as listener and as context, and it clears the listener on
 * detach, so subclass code that runs later must check the listener for null.
 */
package com.belberen.cashregister;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belberen.cashregister.peripheral.RegisterCallbacks;

public class BaseFragment extends android.support.v4.app.Fragment {
	
	protected RegisterCallbacks listener;
	/**
	 * getClass() runs on the concrete subclass, so tag holds the subclass's fully qualified name,
	 * not BaseFragment's.
	 */
	final protected String tag = getClass().getName();
	protected Context context;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof RegisterCallbacks) {
			listener = (RegisterCallbacks) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
		this.context = context;
	}
	
    @Override
    public void onDetach() {
    	super.onDetach();
    	listener = null;
    }
	
	
}
