/*
 * Base fragment that inflates the subclass's layout, then calls init() and initKotlinWidget() in
 * that order once the view exists, and shows QMUI tip dialogs. With ads disabled, showVideoAd runs
 * the fragmentAdClose hook at once.
 */
package note.lkawa.biji2.ad

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog

abstract class AdFragment : Fragment() {
    /**
     * Only the most recent loading dialog is kept; hideLoading dismisses that one and does nothing
     * before the first showLoading.
     */
    private var loading: QMUITipDialog? = null

    abstract fun getLayoutId(): Int

    abstract fun init()

    open fun initKotlinWidget() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        init()
        initKotlinWidget()
    }

    // No ad SDK ships in this build.
    fun showVideoAd() {
        if (AdConfig.adDisable) fragmentAdClose()
    }

    open fun fragmentAdClose() {}

    fun showLoading(text: String) {
        loading = tip(QMUITipDialog.Builder.ICON_TYPE_LOADING, text)
    }

    fun hideLoading() {
        loading?.dismiss()
    }

    fun showErrorTip(view: View, text: String) {
        val dialog = tip(QMUITipDialog.Builder.ICON_TYPE_FAIL, text)
        // Dismissed 1500 ms later through the view's message queue.
        view.postDelayed({ dialog.dismiss() }, 1500)
    }

    private fun tip(iconType: Int, text: String) =
        QMUITipDialog.Builder(requireContext()).setIconType(iconType).setTipWord(text).create().apply { show() }
}
