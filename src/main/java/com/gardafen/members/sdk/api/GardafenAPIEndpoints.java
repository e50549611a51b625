/*
 * Relative API paths, one string constant per endpoint; the class has no state or behavior, so
 * callers only read these constants.
 */
package com.gardafen.members.sdk.api;

/**
 defines endpoints used by GardafenAPI
 */
public final class GardafenAPIEndpoints
{
    public static final String TASLogout                        = "authentication/logout";
    public static final String TASPhotoUpload                   = "photo_uploads";
	public static final String TASDrugSearchForEHR              = "ehr/drug_search";
	/**
	 * Three of the eleven paths here, this one included, begin with a slash and the others do not.
	 */
	public static final String TASDrugSearchAllergy             = "/ehr/allergy_search_v2";
	public static final String ERXPharmacySearch                = "erx/pharmacy/search";
	public static final String TASRegisterDeviceIDForPush       = "/push/register";
    public static final String TASLookupCompanyByTag            = "registrations_search";
    public static final String TASPaypalPayments                = "paypal/payments";
    public static final String TASPaypalPaymentsSuccess         = "paypal/payments/success";
    public static final String TASPaypalPaymentsCancel          = "paypal/payments/cancel";
    public static final String TASGetImageLargeAttachment       = "/get_image/large";
}
