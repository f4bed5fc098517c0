/*
 * Application subclass whose onCreate only calls the superclass and logs a line.
 */
package fr.beltetix.lgq2;

import android.app.Application;
import android.util.Log;

public class NortarenApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.e("Nortaren", "In Application onCreate");
	}
}
