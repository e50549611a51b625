/*
 * Turns a controller name into a newly built screen controller, so code that holds only a name
 * string can open the matching screen. Each call to get walks a single when expression, returns a
 * fresh instance of the matched type, and gives back a plain BaseViewController for any name it
 * does not know. The factory keeps no state between calls, so it needs no set-up and calls may
 * come in any order.
 */
package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.controllers.comm.CommSessionViewController
import com.gardafen.members.sdk.controllers.comm.WaitingRoomViewController
import com.gardafen.members.sdk.controllers.healthassistant.HealthAssistantViewController
import com.gardafen.members.sdk.controllers.registration.EmployerSearchViewController
import com.gardafen.members.sdk.controllers.registration.HaveCodeViewController
import com.gardafen.members.sdk.controllers.registration.LoginViewController
import com.gardafen.members.sdk.controllers.shared.AllSetViewController
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.controllers.shared.CreditCardController
import com.gardafen.members.sdk.controllers.shared.PaymentScreenViewController
import com.gardafen.members.sdk.controllers.shared.PinScreenViewController

/**
 * Holds no fields, so any instance behaves the same as any other. Each result belongs to the
 * caller alone, because every branch builds a new object and nothing is cached or reused.
 */
class ViewControllers {
    /**
     * Gets its result by testing name against each branch with exact, case-sensitive string
     * equality and building the first type that matches. For example, get("LoginViewController")
     * returns a new LoginViewController, while get("loginViewController"), an empty string or any
     * unlisted name returns a bare BaseViewController rather than throwing. Callers that need to
     * tell a real match from the fallback must check the returned type themselves.
     */
    fun get(name: String): BaseViewController {
        // The when is used as the return value, so every branch must produce a BaseViewController
        // or a subtype for this to compile. Branches are tried from top to bottom and only the
        // first match runs. If the same key appeared twice, only the earlier branch could ever be
        // chosen. Most keys are literals spelled like the class they build, so renaming a class
        // does not change its key unless the literal is edited too.
        return when (name) {
            "LoginViewController" -> LoginViewController()
            "HaveCodeViewController" -> HaveCodeViewController()
            "EmployerSearchViewController" -> EmployerSearchViewController()
            "MedicalHistoryViewController" -> MedicalHistoryViewController()
            "AllSetViewController" -> AllSetViewController()
            "PinScreenViewController" -> PinScreenViewController()
            "ConsultSearchViewController" -> ConsultSearchViewController()
            "CreditCardController" -> CreditCardController()
            "MyGardafenViewController" -> MyGardafenViewController()
            "UpcomingConsultViewController" -> UpcomingConsultViewController()
            "SettingsLandingViewController" -> SettingsLandingViewController()
            "PaymentScreenViewController" -> PaymentScreenViewController()
            "DoctorsListViewController" -> DoctorsListViewController()
            "DoctorDetailViewController" -> DoctorDetailViewController()
            "DoctorEditViewController" -> DoctorEditViewController()
            "PharmacyListViewController" -> PharmacyListViewController()
            "PharmacySearchViewController" -> PharmacySearchViewController()
            "DoctorNewViewController" -> DoctorNewViewController()
            "ConsultationListViewController" -> ConsultationListViewController()
            "FilesListViewController" -> FilesListViewController()
            "ConsultationDetailViewController" -> ConsultationDetailViewController()
            "PharmacyDetailViewController" -> PharmacyDetailViewController()
            "ManualPharmacyViewController" -> ManualPharmacyViewController()
            "ConsultationImagesPcp" -> ConsultationImagesPcp()
            "PhotoModalViewController" -> PhotoModalViewController()
            "ConsultationScheduleViewController" -> ConsultationScheduleViewController()
            "ConsultationConfirmationViewController" -> ConsultationConfirmationViewController()
            "SearchMedicationViewController" -> SearchMedicationViewController()
            "AddMedicationViewController" -> AddMedicationViewController()
            "AddAllergyViewController" -> AddAllergyViewController()
            "SearchAllergyViewController" -> SearchAllergyViewController()
            "ImagesListViewController" -> ImagesListViewController()
            "HelpCenterSettingsViewController" -> HelpCenterSettingsViewController()
            "AccountBillingEditViewController" -> AccountBillingEditViewController()
            "PinTouchIDSettingsViewController" -> PinTouchIDSettingsViewController()
            "DoctorsListEHRViewController" -> DoctorsListEHRViewController()
            "AccountProfileEditViewController" -> AccountProfileEditViewController()
            "AccountSecurityEditViewController" -> AccountSecurityEditViewController()
            "AccountContactPreferencesViewController" -> AccountContactPreferencesViewController()
            "AccountEmergencyContactEditViewController" -> AccountEmergencyContactEditViewController()
            "NewPharmacyViewController" -> NewPharmacyViewController()
            "AuthorizedConsentersListViewController" -> AuthorizedConsentersListViewController()
            "AuthorizedConsenterEditViewController" -> AuthorizedConsenterEditViewController()
            "AuthorizedConsenterNewViewController" -> AuthorizedConsenterNewViewController()
            "MessageCenterListViewController" -> MessageCenterListViewController()
            "MessageCenterDetailViewController" -> MessageCenterDetailViewController()
            "MessageCenterReplyViewController" -> MessageCenterReplyViewController()
            "MapViewController" -> MapViewController()
            "VideoRoomViewController" -> VideoRoomViewController()
            "ConsultationDermIntakeViewController" -> ConsultationDermIntakeViewController()
            "SearchTreatmentViewController" -> SearchTreatmentViewController()
            "AddTreatmentViewController" -> AddTreatmentViewController()
            "ConsultationSuccessViewController" -> ConsultationSuccessViewController()
            "ProviderListViewController" -> ProviderListViewController()
            "NewProviderListViewController" -> NewProviderListViewController()
            "FilterViewController" -> FilterViewController()
            "DetailViewController" -> DetailViewController()
            "PharmacyMapViewController" -> PharmacyMapViewController()
            "PharmacyMapDetailViewController" -> PharmacyMapDetailViewController()
            "ConsultationBhScheduleViewController" -> ConsultationBhScheduleViewController()
            "ConsultationContactInfo" -> ConsultationContactInfo()
            "ListViewController" -> ListViewController()
            "ImageUploadInfoViewController" -> ImageUploadInfoViewController()
            "KinsaViewController" -> KinsaViewController()
            "BhIntakeViewController" -> BhIntakeViewController()
            "ActivationAccountViewController" -> ActivationAccountViewController()
            "AccountInvoicesListViewController" -> AccountInvoicesListViewController()
            "LocationNotificationsViewController" -> LocationNotificationsViewController()
            "SwitchServerViewController" -> SwitchServerViewController()
            "MenuViewController" -> MenuViewController()
            "CaseDetailsViewController" -> CaseDetailsViewController()
            "SectionedListViewController" -> SectionedListViewController()
            "ChatViewController" -> ChatViewController()
            "PermissionsViewController" -> PermissionsViewController()
            // From here the keys come from each class's own NAME member instead of a literal
            // written in this file, so the lookup string is defined next to the class it selects.
            // These branches still follow the top-to-bottom rule. If a NAME value equaled one of
            // the literals above, the literal's branch would win and this one would never run.
            BlockingViewController.NAME -> BlockingViewController()
            TemplatedListViewController.NAME -> TemplatedListViewController()
            PharmacyMapTemplatedViewController.NAME -> PharmacyMapTemplatedViewController()
            PharmacySearchV2ViewController.NAME -> PharmacySearchV2ViewController()
            ChatBarViewController.NAME -> ChatBarViewController()
            BiometricsViewController.NAME -> BiometricsViewController()
            // WaitingRoomViewController comes from the comm package, as its import shows, yet it
            // is matched the same way as the other NAME-keyed controllers, by its NAME value.
            WaitingRoomViewController.NAME -> WaitingRoomViewController()
            // After this branch, keys go back to string literals. Any name matched by none of the
            // branches drops to the else fallback at the end.
            CommSessionViewController.NAME -> CommSessionViewController()
            "QuickBloxViewController" -> QuickBloxViewController()
            "MessageRoomViewController" -> MessageRoomViewController()
            "HealthAssistantViewController" -> HealthAssistantViewController()
            "CareTeamMembersListController" -> CareTeamMembersListController()
            "CareTeamProfileDetailController" -> CareTeamProfileDetailController()
            "CustomerServiceCategoryViewController" -> CustomerServiceCategoryViewController()
            else -> BaseViewController()
        }
    }
}
