package com.melvovio.app;

/**
 * The first screen of an event, which its launcher activity opens (the grid of modules).
 */
public abstract class EventRootFragment extends BaseFragment {
}
