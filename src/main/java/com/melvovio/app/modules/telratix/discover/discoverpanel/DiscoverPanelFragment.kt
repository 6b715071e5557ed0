package com.melvovio.app.modules.telratix.discover.discoverpanel

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.LocationGetter
import com.telratix.loopdmodules.util.RxPermissionsModule
import com.melvovio.app.modules.telratix.discover.DiscoverFragment
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.naseba7855.R
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import rx.subjects.PublishSubject
import timber.log.Timber

/*
 * This fragment hosts the discover panel
 */
class DiscoverPanelFragment : MvpFragment<DiscoverPanelView, DiscoverPanelPresenter>(), DiscoverPanelView {
    companion object {
        const val TAG = "DiscoverPanelFragment"
        const val PROGRESS_BAR_ROTATION_DURATION: Long = 2000
        private const val AVATAR_SIZE_LEVEL_0_IN_DP: Float = 40.0f
        private const val AVATAR_SIZE_LEVEL_1_IN_DP: Float = 35.0f
        private const val AVATAR_SIZE_LEVEL_2_IN_DP: Float = 30.0f
        private const val REQUEST_ENABLE_BT = 1

        /**
         * This function can be used to create the fragment with the subject that is notified when the panel is closed
         */
        fun newInstance(discoverPanelCompletedSubject: PublishSubject<Void>): DiscoverPanelFragment {
            return DiscoverPanelFragment().apply {
                // The subject is kept in a plain field, not in the arguments, so an instance the
                // system recreates has it null and closePanel then does nothing.
                this.discoverPanelCompletedSubject = discoverPanelCompletedSubject
            }
        }

    }

    private lateinit var rootView: View
    private lateinit var progressBarAnimator1: ObjectAnimator
    private lateinit var progressBarAnimator2: ObjectAnimator
    private lateinit var progressBarAnimator3: ObjectAnimator
    private var discoverPanelCompletedSubject: PublishSubject<Void>? = null
    private var enableBluetoothCallback: ((Boolean) -> Unit)? = null
    private lateinit var fragmentUtil: FragmentUtil

    private lateinit var discoverPanelComponent: DiscoverPanelComponent

    /**
     * Injects all dependencies via Dagger
     */
    private fun injectDependencies() {
        val context = context ?: return
        val activity = activity ?: return

        discoverPanelComponent = DaggerDiscoverPanelComponent.builder()
                .fragmentUtilModule(FragmentUtilModule(this))
                .discoverPanelModule(DiscoverPanelModule(context))
                .userServiceModule(UserServiceModule(context))
                .realmHandlerModule(RealmHandlerModule(context))
                .tcDbServiceModule(TcDbServiceModule(context))
                .rxPermissionsModule(RxPermissionsModule(activity))
                .build()

        fragmentUtil = discoverPanelComponent.fragmentUtil()
    }

    override fun createPresenter(): DiscoverPanelPresenter {
        return discoverPanelComponent.presenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate, because createPresenter reads discoverPanelComponent,
        // which only this call sets. If context or activity is null here, the component stays
        // uninitialized and createPresenter throws.
        injectDependencies()

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.telratix_fragment_discover_panel, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Animations are built from rootView, so they need onCreateView to have run first, and
        // they start before the data loads.
        initViews()

        // load data
        presenter.loadData()
    }

    fun initViews() {
        // init progress bar animations
        initProgressBarAnimations()

        // start the discovering animation immediately
        startDiscoveringAnimation()
    }

    private fun initProgressBarAnimations() {
        progressBarAnimator1 = ObjectAnimator.ofFloat(rootView.findViewById(R.id.progressBar1), "rotation", 0f, 360f)
        // The middle ring turns in the opposite direction to the other two.
        progressBarAnimator2 = ObjectAnimator.ofFloat(rootView.findViewById(R.id.progressBar2), "rotation", 0f, -360f)
        progressBarAnimator3 = ObjectAnimator.ofFloat(rootView.findViewById(R.id.progressBar3), "rotation", 0f, 360f)

        initProgressBarAnimations(progressBarAnimator1)
        initProgressBarAnimations(progressBarAnimator2)
        initProgressBarAnimations(progressBarAnimator3)
    }

    private fun initProgressBarAnimations(progressBarAnimator: ObjectAnimator) {
        // repeat indefinitely
        progressBarAnimator.repeatCount = ValueAnimator.INFINITE
        // set the animation interpolator to linear interpolation
        progressBarAnimator.interpolator = LinearInterpolator()
        // set animation duration
        progressBarAnimator.duration = PROGRESS_BAR_ROTATION_DURATION
    }

    override fun startDiscoveringAnimation() {
        progressBarAnimator1.start()
        progressBarAnimator2.start()
        progressBarAnimator3.start()
    }

    override fun stopDiscoveringAnimation() {
        // cancel leaves each ring at its current angle instead of snapping back to the start or
        // end.
        progressBarAnimator1.cancel()
        progressBarAnimator2.cancel()
        progressBarAnimator3.cancel()
    }

    override fun onDestroyView() {
        // the rings repeat indefinitely, so they are cancelled together with the view
        stopDiscoveringAnimation()
        super.onDestroyView()
    }

    override fun loadBitmap(
        url: String,
        width: Int,
        height: Int,
        timeout: Long
    ): Bitmap? {
        Timber.d("loadBitmap: $url")
        var bitmap: Bitmap? = null
        // Glide's future get blocks and is rejected on the main thread, so callers must run this
        // in the background. The timeout is in seconds, and any failure, including a timeout,
        // yields null.
        try {
            bitmap =
                Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .into(width, height)
                    .get(timeout, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Timber.e(e)
        }
        return bitmap
    }

    override fun putAvatarsToScreen(
        avatarBitmaps: List<Bitmap>,
        delay: Long
    ) {
        // we only have spaces for 3 avatars
        for (i in 0 until min(avatarBitmaps.size, 3)) {
            // The Handler binds to the calling thread's Looper, so this must run on a Looper
            // thread. Each avatar is staggered by its index: with a delay of 500 they appear at 0,
            // 500 and 1000 ms. These posts are never removed, which is why addAvatar checks
            // isAdded.
            Handler().postDelayed(
                { addAvatar(i, avatarBitmaps[i]) },
                i * delay
            )
        }
    }

    /**
     * This function adds an avatar to a screen position at the specified progress bar level
     * by first resizing ava to appropriate size and then specifying the view where we want to add the ava
     */
    fun addAvatar(level: Int, avatarBitmap: Bitmap) {
        // Check if the fragment has been added to the activity
        if (!isAdded) {
            // A delayed post can arrive after the fragment has been detached from its activity.
            return
        }

        // in order to resize the ava bitmap, we need the context
        val context = this.context ?: return

        // Level 0 maps to progressBar1, level 1 to progressBar2, and every other level to
        // progressBar3. The avatars shrink from 40 to 35 to 30 dp as the level rises.
        if (level == 0) {
            val avatarSizeLevel0InPixels =
                GeneralUtil.convertDpToPixel(AVATAR_SIZE_LEVEL_0_IN_DP, context).toInt()
            val progressBar0 = rootView.findViewById<View>(R.id.progressBar1)
            addAvatar(
                progressBar0,
                avatarBitmap,
                avatarSizeLevel0InPixels,
                avatarSizeLevel0InPixels
            )
        } else if (level == 1) {
            val avatarSizeLevel1InPixels =
                GeneralUtil.convertDpToPixel(AVATAR_SIZE_LEVEL_1_IN_DP, context).toInt()
            val progressBar1 = rootView.findViewById<View>(R.id.progressBar2)
            addAvatar(
                progressBar1,
                avatarBitmap,
                avatarSizeLevel1InPixels,
                avatarSizeLevel1InPixels
            )
        } else {
            // level == 2
            val avatarSizeLevel2InPixels =
                GeneralUtil.convertDpToPixel(AVATAR_SIZE_LEVEL_2_IN_DP, context).toInt()
            val progressBar2 = rootView.findViewById<View>(R.id.progressBar3)
            addAvatar(
                progressBar2,
                avatarBitmap,
                avatarSizeLevel2InPixels,
                avatarSizeLevel2InPixels
            )
        }
    }

    /**
     * This function will add an avatar by makeing a circle around the center of the container and place the avas
     * at a random position at this circle
     */
    private fun addAvatar(
        circularView: View,
        avatarBitmap: Bitmap,
        avatarWidth: Int,
        avatarHeight: Int
    ) {
        val context = this.context ?: return
        // random angle between 0 and 360
        val angle = Math.random() * 360
        // the radius of the circular view
        val radius = (circularView.width / 2).toDouble()

        val avatarImageView = createAvatarImageView(
            context,
            avatarWidth,
            avatarHeight,
            avatarBitmap
        )

        val avatarsContainer = rootView.findViewById<RelativeLayout>(R.id.avatarsContainer)
        addAvatarView(avatarsContainer, avatarImageView, radius, angle)
    }

    private fun createAvatarImageView(
        context: Context,
        width: Int,
        height: Int,
        avatarBitmap: Bitmap
    ): ImageView {
        val avatarImageView = ImageView(context)
        // load the bitmap into the avatar view while utilizing circle crop and resizing
        Glide.with(this)
            .load(avatarBitmap)
            .apply(RequestOptions().circleCrop())
            .transition(DrawableTransitionOptions.withCrossFade(300))
            .into(avatarImageView)
        // the view is not measured yet, so its position temporarily holds its size,
        // which is used to center it when it gets positioned
        avatarImageView.x = width.toFloat()
        avatarImageView.y = height.toFloat()
        avatarImageView.layoutParams = ViewGroup.LayoutParams(width, height)

        return avatarImageView
    }

    private fun addAvatarView(
        parentView: ViewGroup,
        childView: View,
        radius: Double,
        angle: Double
    ) {
        // calculate the position of the avatar view relative to the center of the parent view
        val x = (parentView.measuredWidth / 2 + radius * cos(angle) - childView.x / 2)
        // The child's x and y still hold its width and height from createAvatarImageView, so
        // subtracting half of them centres the avatar on the circle point. For example, with a 600
        // px wide parent, a 150 px radius, a cosine of 0 and a 105 px avatar: 300 + 0 - 52.5 =
        // 247.5.
        val y = (parentView.measuredHeight / 2 + radius * sin(angle) - childView.y / 2)
        childView.x = x.toFloat()
        childView.y = y.toFloat()

        parentView.addView(childView)
    }

    override fun requestEnableBluetooth(callback: (Boolean) -> Unit) {
        // Ask the user to enable Bluetooth
        enableBluetoothCallback = callback

        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes are passed to super untouched.
        if (requestCode == REQUEST_ENABLE_BT) {
            // User pressed "NO"
            if (resultCode == Activity.RESULT_CANCELED) {
                // Any result other than RESULT_CANCELED counts as enabled. The callback is cleared
                // afterwards, so it fires at most once per request.
                enableBluetoothCallback?.invoke(false)
            } else {
                // User pressed "YES"
                enableBluetoothCallback?.invoke(true)
            }
            // reset callback
            enableBluetoothCallback = null
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    // region Utils
    override fun showToast(
        text: String?,
        resId: Int?,
        duration: Int,
        vararg strParams: Any?
    ) {
        GeneralUtil.showToast(context, text, resId, duration, *strParams)
    }
    // endregion

    // region Navigation
    override fun closePanel() {
        // Void has no instances, so null is the only value this subject can emit.
        discoverPanelCompletedSubject?.onNext(null)
    }

    override fun navigateToDiscoverPage() {
        val discoverDialogFragment = DiscoverFragment.newInstance()
        fragmentUtil.showDialogFragment(
            discoverDialogFragment,
            DiscoverFragment.TAG
        )
    }
    // endregion

    // region Device
    override fun getDeviceLocation(callback: LocationGetter.LocationResult) {
        val locationGetter = LocationGetter()

        // Throws if the fragment is not attached to a context.
        val context = this.context!!
        return locationGetter.getLocation(context, callback)
    }
    // endregion
}
