package com.gardafen.members.sdk.views.form.text.phonehelpers

/**
 * Gives both the flag and the phone code of a country option.
 */
interface CountryPhoneHelper : CountryCodeProvider, CountryFlagProvider
