/*
 * Shows a password form and, on a match, replaces itself with Sideset_ListFragment. onCreateView
 * keeps the arguments and the hosting ApplicationActivity and wires the button to login. login
 * checks the length, hides the keyboard and compares the text with a string resource. Success
 * passes the same arguments to the list fragment and swaps it into a container chosen by the
 * invoke_source argument, on the back stack; any failure shows a toast.
 */
package com.prilano.radio.library.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.prilano.radio.library.ApplicationActivity
import com.prilano.radio.library.R
import com.urbanairship.UAirship
import kotlin.jvm.JvmStatic

class Sideset_Auth : Fragment() {

    var _passwordText: EditText? = null

    var _loginButton: Button? = null

    private var applicationActivity: ApplicationActivity? = null
    var passedArguments: Bundle? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        passedArguments = arguments
        // The cast throws if the host is not an ApplicationActivity, so the fragment can only live
        // in that activity.
        applicationActivity = activity as ApplicationActivity

        val view = inflater.inflate(R.layout.sideset_login, container, false)

        _passwordText = view.findViewById<View>(R.id.input_password) as EditText
        _loginButton = view.findViewById<View>(R.id.btn_login) as Button

        _loginButton?.setOnClickListener { login() }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    fun login() {
        Log.d(TAG, "Login")
        if (!validate()) {
            // Every failure path re-enables the button so the user can retry; only success leaves
            // it disabled, which blocks a second transaction from repeated taps.
            _loginButton!!.isEnabled = true
            onLoginFailed()
            return
        }
        // The keyboard is hidden only after the length check passes, using the focused view of the
        // host window.
        val imm = UAirship.getApplicationContext().applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(applicationActivity?.window?.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

        // Only an exact, case-sensitive match with the debug_settings_password resource counts as
        // success.
        if (_passwordText!!.text.toString() == getString(R.string.debug_settings_password)) {
            _loginButton!!.isEnabled = false
            onLoginSuccess()
        } else {
            _loginButton!!.isEnabled = true
            onLoginFailed()
        }
    }

    fun onLoginSuccess() {

        val listFragment = Sideset_ListFragment.newInstance()
        listFragment.arguments = passedArguments
        val fm = applicationActivity?.getSupportFragmentManager()
        var transaction = fm?.beginTransaction()
        // toString turns a missing argument into the text "null", which matches neither source and
        // falls to the contentContainer branch; only LegalView targets flo_legal_view.
        if (arguments?.getString("invoke_source").toString() == "ApplicationActivity") {

            transaction?.replace(R.id.contentContainer, listFragment, "SIDESET_LISTFRAGMENT")
        } else if (arguments?.getString("invoke_source").toString() == "LegalView") {

            transaction?.replace(R.id.flo_legal_view, listFragment, "SIDESET_LISTFRAGMENT")
        } else {
            transaction?.replace(R.id.contentContainer, listFragment, "SIDESET_LISTFRAGMENT")
        }
        // Adding the transaction to the back stack lets Back return to this form.
        transaction?.addToBackStack(null)
        transaction?.commit()
    }

    fun onLoginFailed() {
        Toast.makeText(UAirship.getApplicationContext(), "Login failed", Toast.LENGTH_LONG).show()
    }

    fun validate(): Boolean {
        var valid = true

        val password = _passwordText!!.text.toString()


        // Any characters are accepted as long as the length is 4 to 10: 3 fails, 4 and 10 pass, 11
        // fails; a passing length clears an earlier error.
        if (password.isEmpty() || password.length < 4 || password.length > 10) {
            _passwordText!!.error = "between 4 and 10 alphanumeric characters"
            valid = false
        } else {
            _passwordText!!.error = null
        }

        return valid
    }

    companion object {

        private val TAG = "LoginActivity"
        private val REQUEST_SIGNUP = 0

        /**
         * JvmStatic lets Java callers write Sideset_Auth.newInstance() without the Companion
         * qualifier.
         */
        @JvmStatic
        fun newInstance(): Sideset_Auth {
            return Sideset_Auth()
        }
    }
}
