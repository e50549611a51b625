package com.gardafen.members.sdk.controllers;

/**
 * Shows the provider list of the newer provider screens; it works as the provider list does.
 */
public class NewProviderListViewController extends ProviderListViewController {
}
