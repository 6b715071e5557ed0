package com.melvovio.app;

/**
 * The first screen of an event when its launcher is a list of modules or of tiles.
 */
public abstract class EventListRootFragment extends AppRootListFragment {
}
