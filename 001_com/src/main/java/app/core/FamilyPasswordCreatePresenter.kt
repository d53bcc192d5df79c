/*
 * Declares a presenter for the family password creation fragment that adds nothing to its
 * FragmentPresenter base.
 */
package app.core

import com.torbedor.iReader.family.ui.FamilyPasswordCreateFragment
import com.torbedor.iReader.ui.presenter.FragmentPresenter

class FamilyPasswordCreatePresenter(view: FamilyPasswordCreateFragment) : FragmentPresenter<FamilyPasswordCreateFragment>(view) {
    
}
