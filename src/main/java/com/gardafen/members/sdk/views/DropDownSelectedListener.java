package com.gardafen.members.sdk.views;

/**
 * Drop Down Menu listener.
 */
public interface DropDownSelectedListener {

  /**
   * Called with the index of the chosen option.
   */
  void onItemSelected(int position);

}
