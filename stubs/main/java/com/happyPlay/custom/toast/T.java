// Stand-in for the game's SDK framework (com.happyPlay.*): its error toast.
package com.happyPlay.custom.toast;

import android.app.Activity;
import android.widget.Toast;

public class T
{
    public static void showAnimErrorToast(Activity activity, String text)
    {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
