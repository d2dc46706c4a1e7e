package nl.brileto.designtest.utilities.events

import android.app.Activity

/** Posted by an activity when it resumes. */
class OnResume(val activity: Activity)
