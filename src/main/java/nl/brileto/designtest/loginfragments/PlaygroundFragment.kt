/*
 * Shows a login screen whose server environment comes from scanning a QR code. The scanned
 * `base_url` is stored in shared preferences, and `currentEnv` and `baseUrl` read it back. Both
 * the username/password path and the QR token path build a `ConfigOverrideLogin.Preset` and call
 * `loginWithPreset`, but only when the host activity is a `LoginActivity`. `onCreateView` wires
 * the fields, then runs `debugTooling` and `performAutoLogin`, and opens the scanner when
 * `SessionManager` holds no token. `getQRscanner` shares the `detector` and `dialog` fields with
 * the result callback and with `onStop`, which releases both.
 */
package nl.brileto.designtest.loginfragments

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.v4.content.ContextCompat
import android.text.method.PasswordTransformationMethod
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import cz.msebera.android.httpclient.client.utils.URLEncodedUtils

import java.nio.charset.Charset

import nl.brileto.designtest.AppController
import nl.brileto.designtest.LoginActivity
import nl.brileto.designtest.R
import nl.brileto.designtest.SessionManager
import nl.brileto.designtest.elements.ImageHolder
import nl.brileto.designtest.extensions.inflate
import nl.brileto.designtest.extensions.setColoredPillButton
import nl.brileto.designtest.extensions.setGradientBackgroundColor
import nl.brileto.designtest.extensions.setRipple
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.utilities.ConfigOverrideLogin
import nl.brileto.designtest.utilities.QRCodeScanDetector

import org.jetbrains.anko.margin

class PlaygroundFragment : BaseLoginFragment() {
	/**
	 * Joins the `server_url` resource, the stored environment and "/server/", so an environment of
	 * "demo" gives `<server_url>demo/server/`. With no stored environment, Kotlin string
	 * concatenation inserts the text "null".
	 */
	val baseUrl : String
		get(){
			return getString(R.string.server_url)+currentEnv+"/server/"
		}

	/**
	 * Returns null only when the "environment" key was never written. A stored empty string comes
	 * back as "", so callers use `isNullOrEmpty` or `isNullOrBlank` to cover both cases.
	 */
	val currentEnv : String?
		get(){
			val prefs = activity.getSharedPreferences("PlaygroundEvironmentStorage", Context.MODE_PRIVATE)

			return if(prefs.contains("environment"))
				prefs.getString("environment", "")
			else
				null
		}

	/**
	 * `commit()` writes synchronously, so a `baseUrl` read straight after this call sees the new
	 * value.
	 */
	fun setCurrentEnv(env : String){
		activity.getSharedPreferences("PlaygroundEvironmentStorage", Context.MODE_PRIVATE)
			.edit().putString("environment", env).commit()
	}

	override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
		setStatusBar()

		// The view is inflated without a parent. The top padding equal to the status bar height
		// keeps the content below the status bar.
		val loginView = inflater!!.inflate(R.layout.playground_login_page, null)
		loginView.setPadding(0,getStatusBarHeight(),0,0)

		// login wall setup
		loginView!!.findViewById<ImageHolder>(R.id.usernameLabel).setIcon("md-account-circle",20, Color.GRAY)
		loginView.findViewById<ImageHolder>(R.id.passwordLabel).setIcon("md-lock",20, Color.GRAY)
		loginView.findViewById<ImageHolder>(R.id.environmentLabel).setIcon("md-home", 20, Color.GRAY)
		loginView.findViewById<ImageHolder>(R.id.environmentChange).setIcon("md-edit",20, Color.BLACK)

		// The edit icon and the environment label both reopen the scanner, which is the only way
		// to change the environment.
		loginView.findViewById<ImageHolder>(R.id.environmentChange).setOnClickListener{
			getQRscanner(loginView)
		}
		loginView.findViewById<TextView>(R.id.environment).setOnClickListener{
			getQRscanner(loginView)
		}

		// Runs before the username is restored, so the fields are already disabled when no
		// environment is stored.
		updateFields(loginView)

		val loginButton = loginView.findViewById<FrameLayout>(R.id.loginButton)
		loginButton.setColoredPillButton(baseColor(), baseColor().inverseColor() , 10F)

		loginView.findViewById<LinearLayout>(R.id.loginFields).setGradientBackgroundColor(AppColor(Color.WHITE))

		val prefs = activity.getSharedPreferences("UsernameStorage", Context.MODE_PRIVATE);

		loginView.findViewById<EditText>(R.id.username).setText(prefs.getString("username", ""))

		// key listener for the password
		loginView.findViewById<EditText>(R.id.password).setOnKeyListener { v, keyCode, event ->
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				// Enter delivers both a down and an up event. Acting only on `ACTION_DOWN` means
				// one key press logs in once.
				if(event.action == KeyEvent.ACTION_DOWN) {
					performLogin(loginView)
				}
			}
			// Returning false leaves the key event unconsumed, so default handling still runs.
			false
		}

		// register an click listener for the login button
		loginButton.setOnClickListener({
			performLogin(loginView)
		})

		loginView.findViewById<TextView>(R.id.loginButtonText).setTextColor(contrastColor().toInt())

		loginView.findViewById<LinearLayout>(R.id.loginAsGuest).setRipple(
					AppColor("#292929"),
					AppColor(Color.GRAY)
				)

		// qr code scanner
		loginView.findViewById<LinearLayout>(R.id.loginAsGuest).setOnClickListener{
			// The button whose id says guest opens the QR scanner here; it does not start a
			// separate guest login.
			getQRscanner(loginView)
		}

		// force some fonts on the password field
		val passwordField = loginView.findViewById<EditText>(R.id.password)
		// reset to a default font
		passwordField.typeface = Typeface.DEFAULT
		passwordField.transformationMethod = PasswordTransformationMethod()

		// if it is Classi we remove the top margin
		if(AppController.is_classi){
			val topImage = loginView!!.findViewById<RelativeLayout>(R.id.top_image)
			// The cast assumes `top_image` sits in a `LinearLayout`. Reassigning `layoutParams`
			// afterwards is what makes the zero margin apply.
			val params = topImage!!.layoutParams as LinearLayout.LayoutParams

			params.margin = 0
			topImage!!.layoutParams = params;
		}

		// `debugTooling` may fill the fields and click a button before auto login runs. The
		// scanner then opens only when no session token exists.
		debugTooling(loginView)
		performAutoLogin()

		if(!SessionManager.getInstance().hasToken()){
			getQRscanner(loginView)
		}

		return loginView
	}

	/**
	 * A null environment shows the "scan first" prompt. An empty string shows an empty label, yet
	 * both cases disable the credential fields.
	 */
	fun updateFields(layout : View){
		// label
		val environment = currentEnv
		layout.findViewById<TextView>(R.id.environment).setText( environment ?: getString(R.string.app_scan_first_qr))
		// disable layout
		if( environment.isNullOrEmpty() ) {
			layout.findViewById<EditText>(R.id.username).isEnabled = false
			layout.findViewById<EditText>(R.id.password).isEnabled = false
		}else{
			layout.findViewById<EditText>(R.id.username).isEnabled = true
			layout.findViewById<EditText>(R.id.password).isEnabled = true
		}
	}

	/**
	 * The preset passes the username and password positionally, in the sixth and eighth slots. It
	 * is built from `baseUrl` before the environment check, but it is only used after that check
	 * passes.
	 */
	fun performLogin(layout : View){
		val username = layout.findViewById<EditText>(R.id.username).text.toString()
		val password = layout.findViewById<EditText>(R.id.password).text.toString()

		val preset = ConfigOverrideLogin.Preset("Playground login", baseUrl, LoginActivity.FragmentTypes.PLAYGROUND, "", "", username, "", password)
		updateFields(layout)
		// Without a scanned environment there is no server to log in to.
		if (currentEnv.isNullOrEmpty()) return

		// When the host is not a `LoginActivity`, no login happens; an exception is logged
		// instead.
		when(activity){
			is LoginActivity -> loginWithPreset(preset)
			else -> AlmaLog.e(Exception("the activity in Playground is no LoginActivity"))
		}
	}

	/**
	 * Preset string resources fill the fields first. Intent extras run afterwards, so they
	 * override the resource values.
	 */
	private fun debugTooling(layout : View){
		val argsUsername = getString(R.string.login_preset_user)
		if(!argsUsername.isNullOrBlank())
			layout.findViewById<EditText>(R.id.username).setText(R.string.login_preset_user)

		val argsPassword = getString(R.string.login_preset_pass)
		if(!argsPassword.isNullOrBlank())
			layout.findViewById<EditText>(R.id.password).setText(R.string.login_preset_pass)

		if(intent.hasExtra("debug_user"))
			layout.findViewById<EditText>(R.id.username).setText(intent.getStringExtra("debug_user"))

		if(intent.hasExtra("debug_pass"))
			layout.findViewById<EditText>(R.id.password).setText(intent.getStringExtra("debug_pass"))

		if(intent.hasExtra("debug_autologin")){
			// The session is dropped before the automatic click, so the chosen login path starts
			// without an existing session.
			SessionManager.getInstance().forgetSession()
			val type = intent.getStringExtra("debug_autologin")

			when(type){
				"user" -> layout.findViewById<View>(R.id.loginButton).callOnClick()
				"guest" -> layout.findViewById<View>(R.id.loginAsGuest).callOnClick()
				"disable" -> {}
				else -> loginActivity?.also { Toast.makeText(it, "Unknown Login type $type", Toast.LENGTH_LONG).show() }
			}
		}
	}

	/**
	 * Holds the raw text of the most recently scanned code. It is set in the scan callback before
	 * parsing.
	 */
	var lastResult = ""

	/**
	 * The active scanner. It is detached on the first result and, in `onStop`, also set back to
	 * null.
	 */
	var detector : QRCodeScanDetector? = null

	/**
	 * Builds a new scan layout on each call. The camera view is added only after the camera
	 * permission is granted, and the sheet is shown either way.
	 */
	private fun getQRscanner(layout : View){
		// inflate the qr scan widget
		val scanLayout = activity.inflate(R.layout.playground_scan_widget)
		scanLayout.findViewById<FrameLayout>(R.id.camera_view_holder).removeAllViews()

		// When Dexter already has a request in flight, no permission request or camera view is set
		// up, and the sheet opens without a camera.
		if(!Dexter.isRequestOngoing()) {
			Dexter.checkPermission(object : PermissionListener {
				override fun onPermissionGranted(response: PermissionGrantedResponse) {
					// check for current permissions
					if(ContextCompat.checkSelfPermission(scanLayout.context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

						// The `SurfaceView` and detector are created 700 ms after the permission
						// is granted, on the scan layout's message queue.
						scanLayout.postDelayed({
							// create a surface view and link the detector
							val cameraView = SurfaceView(scanLayout.context)
							detector = QRCodeScanDetector(cameraView)

							// initialise camera and the callback, then start
							detector?.also {
								// The detector is detached on the first result, so further frames
								// no longer trigger this callback. The work is then posted to the
								// UI thread through the view.
								it.cameraInit(scanLayout.context, { value ->
									detector?.detatch()
									scanLayout.findViewById<FrameLayout>(R.id.camera_view_holder).post {
										lastResult = value
										// Parses the text as a query string:
										// "base_url=demo&token=t1" becomes {base_url=demo,
										// token=t1}. `toMap` keeps the last value when a name
										// repeats.
										val params = URLEncodedUtils.parse(value, Charset.defaultCharset())
										val query = params.toList().map { it.name to it.value }.toMap()

										if(query["base_url"] != null) {
											setCurrentEnv(query["base_url"]!!)

											// The token goes in the seventh slot, or "" when the
											// code has none. The username and password slots stay
											// empty.
											val preset = ConfigOverrideLogin.Preset(
												"Playground login",
												baseUrl,
												LoginActivity.FragmentTypes.PLAYGROUND,
												"", "",
												"",  query["token"] ?: "", ""
											)

											updateFields(layout)

											when (activity) {
												is LoginActivity -> loginWithPreset(preset)
												else -> AlmaLog.e(Exception("the activity in Playground is no LoginActivity"))
											}

											scanLayout.findViewById<FrameLayout>(R.id.camera_view_holder).removeAllViews()
										}else{
											// The detector is already detached, so after a bad
											// code the scanner must be reopened to try again. The
											// dialog is dismissed in both branches.
											Toast.makeText(activity, "Incorrect qr code scanned!", Toast.LENGTH_LONG).show()
										}

										dialog?.dismiss()
										dialog = null
									}
								}, {
									// For a landscape preview, the view fills its holder with a
									// negative top margin of half the size difference. For
									// example, 1280×720 gives a margin of -280 px.
									if (it.width > it.height) {
										val preview_width = it.width
										val preview_height = it.height
										val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
										params.topMargin = -((preview_width - preview_height) / 2)
										cameraView.layoutParams = params
									}
								})
							}

							scanLayout.findViewById<FrameLayout>(R.id.camera_view_holder).addView(cameraView)

						}, 700)
					}else{
						AlmaLog.e(Exception("Trying to open QR scanner without rights"))
					}
				}

				override fun onPermissionDenied(response: PermissionDeniedResponse) {
					// Only a permanent denial shows a toast. Otherwise the denial is just logged.
					AlmaLog.d("No permission maps")
					// check for permanent denial of permission
					if (response.isPermanentlyDenied) {
						AlmaLog.e(Exception("QR code scanner is denied"))
						Toast.makeText(activity, R.string.app_camera_permission, Toast.LENGTH_LONG).show()
					}
				}

				override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken?) {
					// Continues the request straight away without showing any rationale UI.
					AlmaLog.d("Camera: show rationale permission popup")
					// continue the permission request
					token?.continuePermissionRequest()
				}

			}, Manifest.permission.CAMERA)
		}

		// cancel layout button reveal
		if(currentEnv.isNullOrBlank()){
			// With no environment stored, the go-back row is hidden. When it is shown, it
			// dismisses the current dialog.
			scanLayout.findViewById<LinearLayout>(R.id.go_back).visibility = View.GONE
		}else{
			scanLayout.findViewById<LinearLayout>(R.id.go_back).visibility = View.VISIBLE
			scanLayout.findViewById<LinearLayout>(R.id.go_back).setOnClickListener {
				dialog?.dismiss()
			}
		}

		// bottom sheet holding the scan widget
		val bottomSheetDialog = BottomSheetDialog(activity)
		// `setContentView` must run first, because `BottomSheetBehavior.from` needs the scan
		// layout's parent.
		bottomSheetDialog.setContentView(scanLayout)

		// peek at the full screen height
		val behavior = BottomSheetBehavior.from(scanLayout.parent as View)
		val displayMetrics = DisplayMetrics()
		activity.windowManager.defaultDisplay.getMetrics(displayMetrics)

		// Setting the peek height to the full display height makes the sheet open at full height.
		behavior.peekHeight = displayMetrics.heightPixels

		// dismiss old dialogs
		closeDialogs()

		// show dialog
		bottomSheetDialog.show()
		// The dialog is stored only after `closeDialogs` and `show`, so the previous sheet is
		// closed and this one becomes the one the callbacks and the go-back row dismiss.
		dialog = bottomSheetDialog
	}

	override fun onStop() {
		super.onStop()
		// stop detection stuff
		detector?.detatch()
		// Clearing the detector and dialog stops the camera work. Any callback posted later then
		// finds null fields.
		detector = null

		// kill dialog
		dialog?.dismiss()
		dialog = null
	}
}
