/*
 * Hosts the family-password flow in one FrameLayout and swaps the step fragments with hide/show
 * transactions. onCreate copies phoneNumber and grade from the launching intent into initData and
 * reads the mode flags. It then picks the first step: time-management unlock, forgot-password
 * verify, password verify when a phone number is present, or password create otherwise. Every step
 * change goes through showFragment, which adds one back-stack entry and updates currentFragment.
 * Back therefore returns to the previous step, and finishes the activity only when one entry
 * remains.
 */
package com.torbedor.iReader.family.ui

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.torbedor.iReader.app.ui.ActivityBase
import com.torbedor.iReader.family.model.FamilyCenterInitData
import com.torbedor.iReader.family.model.FamilyPasswordSetupData
import com.torbedor.iReader.tools.Util
import com.torbedor.read.edu.R
import app.core.ActivityFrameLayout
import app.core.PageRouter

/**
 * 家庭密码设置页面 - 纯FrameLayout容器，管理各个Fragment的切换
 */
class ActivityFamilyPasswordSetup : ActivityBase() {

    // 根容器
    private lateinit var frameLayout: FrameLayout
    
    // 当前显示的Fragment
    private var currentFragment: Fragment? = null
    
    // 数据存储
    val setupData = FamilyPasswordSetupData()
    /**
     * Java callers see getIsFirstTimeRegister/setIsFirstTimeRegister instead of Kotlin's default
     * isFirstTimeRegister/setFirstTimeRegister for an "is" property.
     */
    @get:JvmName("getIsFirstTimeRegister")
    @set:JvmName("setIsFirstTimeRegister")
    var isFirstTimeRegister: Boolean = true
    val initData = FamilyCenterInitData()
    @get:JvmName("getIsTimeManagementMode")
    @set:JvmName("setIsTimeManagementMode")
    var isTimeManagementMode: Boolean = false

    override fun finish() {
        super.finish()
    }
    
    override fun onBackPressed() {
        val fm = supportFragmentManager
        // The first step shown in onCreate is itself a back-stack entry, so a count of 1 means the
        // user is on the opening step.
        if (fm.backStackEntryCount > 1) {
            fm.popBackStackImmediate()
            // Popping reverses that step's hide/show, so currentFragment must be found again or
            // the next showFragment would hide the wrong fragment.
            updateCurrentFragment()
        } else {
            finishWithResult()
            super.onBackPressed()
        }
    }
    
    private fun updateCurrentFragment() {
        val fm = supportFragmentManager
        // Takes the last visible fragment in the manager's list, which after a pop is the step
        // that was shown again.
        currentFragment = fm.fragments.findLast { it.isVisible }
    }

    /**
     * Calls back synchronously, with true only when initData.phoneNumber is non-empty, as onCreate
     * has already filled it from the intent.
     */
    private fun checkPhoneNumber(callback: (Boolean) -> Unit) {
        val phoneNumber = initData.phoneNumber
        when (phoneNumber.isNotEmpty()) {
            true-> callback(true)
            false-> callback(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 创建根容器
        frameLayout = ActivityFrameLayout(this)
        frameLayout.id = View.generateViewId()
        setContentView(frameLayout)
        
        // 读取启动参数
        val phoneNumber = intent.getStringExtra("phoneNumber") ?: ""
        val grade = intent.getStringExtra("grade") ?: ""
        isTimeManagementMode = intent.getBooleanExtra("isTimeManagementMode", false)
        val isForgetPasswordMode = intent.getBooleanExtra("isForgetPasswordMode", false)
        initData.phoneNumber = phoneNumber
        initData.grade = grade
          when(isTimeManagementMode) {
              true-> {
                  // 时间管理模式：直接显示解锁验证页面
                  showTimeManagementUnlock()
              }
              false -> when (isForgetPasswordMode) {
                  true -> showForgetPasswordVerify()
                  // A missing phoneNumber extra becomes "" above, so this leads to
                  // showPasswordCreate.
                  false -> checkPhoneNumber { if(it) showPasswordVerify() else showPasswordCreate() }
              }
          }
    }


    
    /**
     * 显示首次设置初始化密码页面
     */
    fun showPasswordCreate() {
        val fragment = FamilyPasswordCreateFragment.newInstance()
        showFragment(fragment)
    }
    
    /**
     * 显示首次注册绑定页面
     */
    fun showPhoneCreate() {
        val fragment = FamilyPhoneCreateFragment.newInstance()
        showFragment(fragment)
    }
    
    /**
     * 显示密码验证页面
     */
    fun showPasswordVerify() {
        val fragment = FamilyPasswordVerifyFragment.newInstance()
        showFragment(fragment)
    }
    
    /**
     * 显示忘记密码验证页面
     */
    fun showForgetPasswordVerify() {
        // Forgot-password flow is marked as not a first registration before its fragment is shown.
        isFirstTimeRegister = false
        val fragment = FamilyForgetPasswordVerifyFragment.newInstance()
        showFragment(fragment)
    }
    
    /**
     * 显示手机验证码页面
     */
    fun showPhoneCodeVerify() {
        val fragment = FamilyPhoneCodeVerifyFragment.newInstance()
        showFragment(fragment)
    }

    /**
     * 显示时间管理解锁页面
     */
    private fun showTimeManagementUnlock() {
        val fragment = FamilyTimeManagementUnlockFragment.newInstance()
        showFragment(fragment)
    }
    
    /**
     * 打开家庭中心
     */
    fun openFamilyCenter() {
        // 跳转到家庭中心页面
        val bundle = Bundle()
        bundle.putString("grade", initData.grade)
        bundle.putBoolean("newActivity", true)
        // The grade read from the intent is forwarded to the family center, and this setup
        // activity then finishes.
        PageRouter.openUrlCore(true, this, PageRouter.pageUrl("FamilyCenterFragment"), bundle, -1, true)
        finish()
    }
    
    /**
     * 完成并返回结果，并在返回时添加自定义转场动画
     * @param isSetupComplete 是否完成设置
     */
    fun finishWithResult(isSetupComplete: Boolean = false, isSuccess: Boolean = true) {
        // 设置自定义转场动画
        Util.overridePendingTransition(this,
            R.anim.push_right_in,    // enter (新 Activity 进入)
            R.anim.push_right_out    // exit (旧 Activity 退出)
        )
        
        // 如果需要设置返回结果
        if (isSetupComplete) {
            // A result is set only when isSetupComplete is true; the default false, as used from
            // onBackPressed, leaves Android's default RESULT_CANCELED.
            if (isSuccess) {
                setResult(RESULT_OK)
            } else {
                setResult(RESULT_CANCELED)
            }
        }
        
        // 调用finish()方法关闭Activity
        finish()
    }
    
    /**
     * 显示Fragment
     */
    private fun showFragment(fragment: Fragment) {
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        
        // 隐藏当前Fragment
        currentFragment?.let { ft.hide(it) }
        
        // 获取Fragment标签
        val fragmentTag = fragment.javaClass.simpleName
        
        // 检查Fragment是否已经存在
        var existingFragment = fm.findFragmentByTag(fragmentTag)
        
        // Example: verify is shown, then phone code, then verify again; the existing verify
        // fragment is shown and the passed-in new instance is discarded.
        if (existingFragment != null) {
            // 如果已存在，显示它
            ft.show(existingFragment)
            currentFragment = existingFragment
        } else {
            // 如果不存在，添加新的Fragment
            ft.add(frameLayout.id, fragment, fragmentTag)
            currentFragment = fragment
        }
        
        // 添加到返回栈并提交事务
        ft.addToBackStack(null)
        // Commits even if the activity state has already been saved, instead of throwing.
        ft.commitAllowingStateLoss()
    }
}
