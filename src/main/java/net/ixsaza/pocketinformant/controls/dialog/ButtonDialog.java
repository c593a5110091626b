/*
 * Shows a titled list dialog whose entries come from string resource ids. Tapping an entry runs
 * the Runnable at the same index.
 */
package net.ixsaza.pocketinformant.controls.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Vector;

public class ButtonDialog {
    
    public static void show(Context ctx, String title, int[] buttonText, int[] buttonIcon, final Runnable[] runnable) {
            
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        int i;
        
        final Vector<Runnable> commands = new Vector<Runnable>();
        Vector<String> vNames = new Vector<String>();
        
        // A zero resource id skips both the entry and its Runnable, so commands stays aligned with
        // the visible list. For example, ids {a, 0, b} give items 0 and 1, which run runnable[0]
        // and runnable[2].
        for (i = 0; i < buttonText.length; i++) {
            if (buttonText[i] != 0)
            {
                vNames.add(ctx.getString(buttonText[i]));
                commands.add(runnable[i]);
            }
        }
        
        // If every id is zero, no dialog is shown at all.
        if (vNames.size() > 0) {
            String names[] = new String[vNames.size()];
            for (i=0; i < vNames.size(); i++)
                names[i] = vNames.elementAt(i);
            
            builder.setItems(names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    commands.elementAt(item).run();
                }
            });
            builder.show();
        }
    }

}
