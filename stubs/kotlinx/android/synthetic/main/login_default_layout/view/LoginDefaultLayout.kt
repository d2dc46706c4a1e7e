// Stand-in for the Kotlin Android Extensions accessors of login_default_layout (the compiler plugin
// that generated them no longer exists): each looks its view up by id.
package kotlinx.android.synthetic.main.login_default_layout.view

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import nl.brileto.designtest.R

val View.username: EditText get() = findViewById(R.id.username)
val View.password: EditText get() = findViewById(R.id.password)
val View.loginButton: FrameLayout get() = findViewById(R.id.loginButton)
val View.loginButtonText: TextView get() = findViewById(R.id.loginButtonText)
val View.loginAsGuest: View get() = findViewById(R.id.loginAsGuest)
val View.top_image: View get() = findViewById(R.id.top_image)
