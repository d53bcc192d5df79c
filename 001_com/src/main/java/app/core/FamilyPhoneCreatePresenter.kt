/*
 * Binds FamilyPhoneCreateFragment to a presenter that adds nothing beyond FragmentPresenter.
 */
package app.core

import com.torbedor.iReader.family.ui.FamilyPhoneCreateFragment
import com.torbedor.iReader.ui.presenter.FragmentPresenter

class FamilyPhoneCreatePresenter(view: FamilyPhoneCreateFragment) :
    FragmentPresenter<FamilyPhoneCreateFragment>(view) {
}
