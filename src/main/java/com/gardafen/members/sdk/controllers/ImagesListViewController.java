package com.gardafen.members.sdk.controllers;

/**
 * Shows the server's list of images; the list controller does all of the screen's work.
 */
public class ImagesListViewController extends ListViewController {
}
