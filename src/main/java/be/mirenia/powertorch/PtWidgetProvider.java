package be.mirenia.powertorch;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

/**
 * Simple home screen widget that update itself.
 */
public class PtWidgetProvider extends AppWidgetProvider {

    /**
     * Only setup the listener to update the torch icon
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("be.mirenia.powertorch.TORCH_STARTED") ||
                action.equals("be.mirenia.powertorch.TORCH_STOPPED")) {
            // Torch state changes refresh the widget through UpdateService. Every action still
            // reaches super, which dispatches onUpdate and the other callbacks.
            context.startService(new Intent(context, UpdateService.class));
        }

        super.onReceive(context, intent);
    }

    /**
     * Setup the ui.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The ids are ignored. UpdateService updates every instance through the provider's
        // component name.
        context.startService(new Intent(context, UpdateService.class));
    }

    /**
     * This service sets the torch icon and listens on it.
     */
    public static class UpdateService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // handle the click of the widget icon here
            String action = TorchService.isTorchOn() ? "be.mirenia.powertorch.ACTION_STOP_TORCH" : "be.mirenia.powertorch.ACTION_START_TORCH";
            // Request code 0 and the same action as the notification buttons, so this matches the
            // PendingIntent the notification builds for that action.
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(action), 0);

            String packageName = this.getPackageName();
            RemoteViews updateViews = new RemoteViews(packageName, R.layout.widget_layout);

            updateViews.setOnClickPendingIntent(R.id.widget_button, pi);
            int icon = TorchService.isTorchOn() ? R.drawable.widget_flashlight : R.drawable.widget_off;
            updateViews.setImageViewResource(R.id.widget_button, icon);

            ComponentName thisWidget = new ComponentName(this, PtWidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            // Updating by ComponentName applies the same views to every placed instance of this
            // widget.
            appWidgetManager.updateAppWidget(thisWidget, updateViews);

            // one update per start, so the service ends once it is done
            stopSelf(startId);
            return START_NOT_STICKY;
        }
    }
}
