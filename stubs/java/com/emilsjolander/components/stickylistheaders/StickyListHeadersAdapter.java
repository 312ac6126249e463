// Stand-in for the old StickyListHeaders package, which no registry serves: the adapter type
// of se.emilsjolander.stickylistheaders 2.7.0 under the old name.
package com.emilsjolander.components.stickylistheaders;

public interface StickyListHeadersAdapter extends se.emilsjolander.stickylistheaders.StickyListHeadersAdapter {
}
