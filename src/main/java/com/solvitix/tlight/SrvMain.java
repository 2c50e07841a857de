package com.solvitix.tlight;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.List;

/**
 * Foreground service that drives the torch. On API 23+ it uses CameraManager torch mode; below
 * that it opens the legacy Camera and sets a flash mode. Two Runnables reschedule each other on
 * the handlers, and the pattern is read from the "flashmode" setting on every step.
 */
public class SrvMain extends Service {
    
    Context             context;
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;

    Camera              camera;
    Camera.Parameters   cameraParameters;
    CameraManager       cameraManager;
    CameraManager.TorchCallback torchCallback;
    String[]            cameraIds;
    int                 cameraIndex;
    CameraCharacteristics cameraCharacteristics;
    boolean             running;
    boolean             flashAvailable;
    boolean             expectingTorchChange;
    int                 blinkStep;

    String              flashMode;
    Handler             handlerOn;
    Handler             handlerOff;
    Runnable            flashOnTask;
    Runnable            flashOffTask;

    ErrorToaster        errorNotifier;
    SettingsStore       settings;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Es empleado para mantener al servicio activo hasta que sea indicado lo contrario, aun cuando la aplicacion
        // termine por completo
        try {
            // Sets flashAvailable. When no flash is found it also closes the camera, and the else
            // branch below stops the service.
            openCamera();

            if(flashAvailable) {
                //Visualizar la cuenta de notificacion
                setupNotification();
                // Id 1 is shared with the notify below and the cancel in onDestroy. Posting again
                // under the same id replaces the notification.
                startForeground(1,notificationBuilder.build());

                //Itentar volver a iniciar la notificacion
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    notificationBuilder.setSmallIcon(R.drawable.icn_notification);
                    notificationBuilder.setColor(ContextCompat.getColor(context,R.color.colorPrimary));
                } else {
                    notificationBuilder.setSmallIcon(R.drawable.icn_notificationsmall);
                }
                notificationManager.notify(1,notificationBuilder.build());

                //Actualizar el estado del encendido en las configuraciones
                settings.setTorchEnable(context,1);

                //Encender el flash
                scheduleFlashOn(1);
                // The task posted above runs later on this same thread, so running is already true
                // when it checks. The torchenable flag is stored before updateFlashWidget so the
                // icon shows the on state.
                running=true;

                //Actualizar el estado del widget
                updateFlashWidget();
                sendSrvMainBroadcast();
            } else {
                // No camera with a flash: the torch type is reset to 1 and the service stops
                // itself.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_error_srvmain), Toast.LENGTH_SHORT).show();
                //Reiniciar la configuración del tipo de encendido
                settings.setTorchType(context,1);
                //Detener el servicio
                stopSelf();
            }

        }
        catch (Exception e) {
            //Mostrar un mensaje o cerrar la actividad
            errorNotifier.showError(context,"ER","SrvMain","onStartCommand",e.getMessage());
            stopSelf();
        }
        // Sticky: if the system kills the service it may recreate it and call this again, which
        // reopens the camera.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // initialize runs before super.onCreate and sets every field the other methods use.
        try {
            //Instanciar clase
            initialize();

        }
        catch (Exception e) {
            //Mostrar un mensaje o cerrar la actividad
            errorNotifier.showError(context,"ER","SrvMain","onCreate",e.getMessage());
            stopSelf();
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        //Reestablecer configuraciones
        try {
            // Cleared first so updateFlashWidget below draws the off icon.
            settings.setTorchEnable(context,0);
        //Apagar la luz y la camara
            flashOff();
            // flashOff must run before this. closeCamera sets running to false, and flashOff does
            // nothing once running is false.
            closeCamera();
        //Actualizar el estado de funcionamiento
            running=false;
        //Reestablecer el icono del widget
            updateFlashWidget();
            sendSrvMainBroadcast();
        //Eliminar tareas de los manejadores
            handlerOn.removeCallbacks(flashOnTask);
            // Drops any pending step so nothing fires after the camera is closed.
            handlerOff.removeCallbacks(flashOffTask);
        //Eliminar notificacion permanente
            if(notificationManager!=null) {
                notificationManager.cancel(1);
            }
        }
        catch (Exception e) {
            //Mostrar un mensaje o cerrar la actividad
            errorNotifier.showError(context,"ER","SrvMain","onDestroy",e.getMessage());
            stopSelf();
        }

        super.onDestroy();
    }

    /**
     * Sets up the fields for the whole service lifetime. The handlers are created on the thread
     * running onCreate, so both tasks run on that thread.
     */
    private void initialize() {
        //Iniciar instancias generales empleadas
        try {
            //Instancia la clase de manejo de errores
            context = getBaseContext();
            errorNotifier = new ErrorToaster();

            //Instancia las configuraciones y el generador de la notificacion permanente
            settings=new SettingsStore();
            notificationBuilder = new NotificationCompat.Builder(this);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            //Asigna las variables iniciales
            cameraIndex =0;
            running=false;
            flashAvailable=false;
            // Starts true so the first torch report after registering the callback cannot stop the
            // service.
            expectingTorchChange=true;
            blinkStep=0;

            //Instancia los manejadores para el parpadeo
            handlerOn =new Handler();
            handlerOff=new Handler();
            createFlashOnTask();
            createFlashOffTask();
        }
        catch (Exception e) {
            //Mostrar un mensaje o cerrar la actividad
            errorNotifier.showError(context,"ER","SrvMain","inizialize_var",e.getMessage());
            stopSelf();
        }
    }

    /**
     * Off step: turns the light off, then picks how long it stays dark from the stored flash mode.
     * Modes 2 to 4 pair with flashOnTask as on/off 500/500, 1000/750 and 2000/1000 ms, giving
     * periods of 1000, 1750 and 3000 ms. Mode 0 and unknown modes relight after 1 ms.
     */
    private void createFlashOffTask() {
        //Tarea empleada para apagar el flash
        try {
            flashOffTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Once running is false nothing is rescheduled, which ends the chain.
                        if(running) {
                            //Apagar la luz
                            flashOff();

                            //Verificar el tipo de parpadeo para configurar el intervalo y siguiente paso
                            switch (settings.getFlashMode(context)) {

                                //Encendido constante
                                case 0:
                                    //Encender nuevamente el flash sin intervalo
                                    scheduleFlashOn(1);
                                    break;

                                //Secuencia de tres destellos cortos, tres largos y tres cortos
                                case 1:
                                    //Avanza al siguiente paso de la secuencia
                                    switch (blinkStep) {
                                        //Intervalo entre destellos
                                        case 1:
                                            // Odd steps end a flash. Each one moves to the next
                                            // even step after a 500 ms gap.
                                            blinkStep=2;
                                            scheduleFlashOn(500);
                                            break;

                                        case 3:
                                            blinkStep=4;
                                            scheduleFlashOn(500);
                                            break;

                                        case 5:
                                            blinkStep=6;
                                            scheduleFlashOn(500);
                                            break;

                                        case 7:
                                            blinkStep=8;
                                            scheduleFlashOn(500);
                                            break;

                                        case 9:
                                            blinkStep=10;
                                            scheduleFlashOn(500);
                                            break;

                                        case 11:
                                            blinkStep=12;
                                            scheduleFlashOn(500);
                                            break;

                                        case 13:
                                            blinkStep=14;
                                            scheduleFlashOn(500);
                                            break;

                                        case 15:
                                            blinkStep=16;
                                            scheduleFlashOn(500);
                                            break;

                                        //Pausa al terminar la secuencia
                                        case 17:
                                            // Step 17 closes the cycle with 1500 ms dark, then
                                            // returns to step 0. A full cycle lasts 13000 ms: 7500
                                            // ms on (6×500 + 3×1500) and 5500 ms off (8×500 +
                                            // 1500).
                                            blinkStep=0;
                                            scheduleFlashOn(1500);
                                            break;

                                        default:
                                            // An even step here means the mode changed mid-cycle,
                                            // so the sequence restarts at step 0 after 1 ms.
                                            blinkStep=0;
                                            //Encender nuevamente el flash sin intervalo
                                            scheduleFlashOn(1);
                                            break;
                                    }
                                    break;

                                //Parpadeo: tiempo apagado antes de volver a encender el flash
                                case 2:
                                    scheduleFlashOn(500);
                                    break;

                                case 3:
                                    scheduleFlashOn(750);
                                    break;

                                case 4:
                                    scheduleFlashOn(1000);
                                    break;

                                default:
                                    scheduleFlashOn(1);
                                    break;
                            }
                        }
                    }
                    catch (Exception e) {
                        //Detener el servicio en caso de error
                        errorNotifier.showError(context,"ER","inizialize_rnnblflashoff","run",e.getMessage());
                        stopSelf();
                    }
                }
            };
        }
        catch (Exception e) {
            //Mostrar un mensaje o cerrar la actividad
            errorNotifier.showError(context,"ER","SrvMain","inizialize_rnnblflashoff",e.getMessage());
            stopSelf();
        }
    }

    /**
     * On step: turns the light on, then schedules flashOffTask from the stored mode. Mode 0
     * schedules nothing, so the chain ends with the light on.
     */
    private void createFlashOnTask() {
        //Tarea empleada para encender el flash
        try {
            flashOnTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        if(running) {
                            //Encender la luz
                            flashOn();

                            switch (settings.getFlashMode(context)) {

                                //Encendido constante
                                case 0:
                                    //Nada
                                    break;

                                //Secuencia de tres destellos cortos, tres largos y tres cortos
                                case 1:
                                    //Avanza al siguiente paso de la secuencia
                                    switch (blinkStep) {
                                        //Destello corto
                                        case 0:
                                            // Even steps start a flash and move to the following
                                            // odd step. Steps 0, 2, 4, 12, 14 and 16 are short
                                            // (500 ms); steps 6, 8 and 10 are long (1500 ms).
                                            blinkStep=1;
                                            scheduleFlashOff(500);
                                            break;
                                        case 2:
                                            blinkStep=3;
                                            scheduleFlashOff(500);
                                            break;
                                        case 4:
                                            blinkStep=5;
                                            scheduleFlashOff(500);
                                            break;

                                        //Destello largo
                                        case 6:
                                            blinkStep=7;
                                            scheduleFlashOff(1500);
                                            break;

                                        case 8:
                                            blinkStep=9;
                                            scheduleFlashOff(1500);
                                            break;

                                        case 10:
                                            blinkStep=11;
                                            scheduleFlashOff(1500);
                                            break;

                                        //Destello corto
                                        case 12:
                                            blinkStep=13;
                                            scheduleFlashOff(500);
                                            break;

                                        case 14:
                                            blinkStep=15;
                                            scheduleFlashOff(500);
                                            break;

                                        case 16:
                                            blinkStep=17;
                                            scheduleFlashOff(500);
                                            break;

                                        default:
                                            // An odd step here means the mode changed mid-cycle,
                                            // so it restarts as step 1 with a short flash.
                                            blinkStep=1;
                                            scheduleFlashOff(500);
                                            break;
                                    }
                                    break;
                                
                                //Parpadeo: tiempo encendido antes de apagar el flash
                                case 2:
                                    scheduleFlashOff(500);
                                    break;
                                
                                case 3:
                                    scheduleFlashOff(1000);
                                    break;
                                
                                case 4:
                                    scheduleFlashOff(2000);
                                    break;

                                default:
                                    break;
                            }
                        }
                    } catch (Exception e) {
                    //Detener el servicio en caso de error
                        errorNotifier.showError(context,"ER","inizialize_rnnblflashon","run",e.getMessage());
                        stopSelf();
                    }
                }};
        } catch (Exception e) {
            //Mostrar un mensaje o cerrar la actividad
            errorNotifier.showError(context,"ER","SrvMain","inizialize_rnnblflashon",e.getMessage());
            stopSelf();
        }
    }

    /**
     * Rebuilds every ActWidgetFlash instance. The icon comes from the stored torchenable flag, not
     * from running. The tap that sends "tlight.widgetflash" to BrdWidget is set again each time
     * because updateAppWidget replaces the whole view.
     */
    private void updateFlashWidget() {
        //Actualiza el icono del widget en la pantalla de inicio
        try {
            ComponentName componentName = new ComponentName(context, ActWidgetFlash.class);
            int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);
            for (int appWidgetId : appWidgetIds) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.lytactwidgetflash);
                if (settings.getTorchEnable(context) == 1) {
                    remoteViews.setImageViewResource(R.id.imgvwtorch_lytactwidgetflash, R.drawable.icn_flashwidgeton);
                } else {
                    remoteViews.setImageViewResource(R.id.imgvwtorch_lytactwidgetflash, R.drawable.icn_flashwidgetoff);
                }
                //Enciende el flash
                Intent   intentInner=new Intent(context,BrdWidget.class);
                intentInner.setAction("tlight.widgetflash");
                remoteViews.setOnClickPendingIntent(R.id.rlt_lytactwidgetflash, PendingIntent.getBroadcast(context, 0, intentInner, 0));

                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, remoteViews);
            }
        }
        catch (Exception e) {
            //Mostrar un mensaje o cerrar la actividad
            errorNotifier.showError(context,"ER","SrvMain","inizialize_widgetflash",e.getMessage());
            stopSelf();
        }
    }

    private void sendSrvMainBroadcast() {
        //Avisa del cambio de estado del servicio
        try {
            // Implicit broadcast that carries only the action. Any receiver registered for
            // "tlight.srvmain" gets it.
            Intent intentInner=new Intent();
            intentInner.setAction("tlight.srvmain");
            sendBroadcast(intentInner);
        }
        catch (Exception e) {
            //Mostrar un mensaje o cerrar la actividad
            errorNotifier.showError(context, "ER", "SrvMain", "set_flashoff", e.getMessage());
            stopSelf();
        }
    }

    private void setupNotification() {
        //Configura la notificacion permanente del servicio
        try {
            //Configurar el Intent al cual hae referencia en caso de click
            Intent notifyIntent = new Intent(this, ActStopService.class);
            // Needed because the activity is started from a service, not from an activity.
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);

            //Especificar la informacion que va ser mostradad al usuario
            notificationBuilder.setContentTitle(getResources().getString(R.string.str_title_srvmain));
            notificationBuilder.setContentText(getResources().getString(R.string.str_desc_srvmain));
            notificationBuilder.setContentIntent(pendingIntent);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                notificationBuilder.setSmallIcon(R.drawable.icn_notification);
                notificationBuilder.setColor(ContextCompat.getColor(context,R.color.colorPrimary));
            } else {
                notificationBuilder.setSmallIcon(R.drawable.icn_notificationsmall);
            }
            notificationBuilder.setOngoing(true);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            notificationBuilder.setWhen(0L);
            notificationBuilder.setShowWhen(false);
        }
        catch (Exception e) {
            errorNotifier.showError(context,"ER","SrvMain","inizialize_notificationpermanent",e.getMessage());
            stopSelf();
        }
    }

    /**
     * Both tasks are cancelled before posting, so only one step is ever pending and two chains
     * cannot run at once.
     */
    private void scheduleFlashOn(int milliseconds) {
        //Programar el encendido del flash
        try {
            handlerOn.removeCallbacks(flashOnTask);
            handlerOff.removeCallbacks(flashOffTask);
            handlerOn.postDelayed(flashOnTask, milliseconds);
        }
        catch (Exception e) {
            //Mostrar un mensaje o cerrar la actividad
            errorNotifier.showError(context,"ER","SrvMain","run_flashon",e.getMessage());
            stopSelf();
        }
    }

    /**
     * Same single-pending rule as scheduleFlashOn.
     */
    private void scheduleFlashOff(int milliseconds) {
        //Programar el apagado del flash
        try {
            handlerOn.removeCallbacks(flashOnTask);
            handlerOff.removeCallbacks(flashOffTask);
            handlerOff.postDelayed(flashOffTask,milliseconds);
        }
        catch (Exception e) {
            //Mostrar un mensaje o cerrar la actividad
            errorNotifier.showError(context,"ER","SrvMain","run_flashoff",e.getMessage());
            stopSelf();
        }
    }

    /**
     * Finds a usable flash and sets flashAvailable. On API 23+ no camera is opened; it keeps
     * cameraIds and the index of the first camera that reports a flash. Below 23 it opens the
     * default camera and keeps it until closeCamera.
     */
    private void openCamera() {
        //Intancia el controlador de la camara y busca un flash disponible
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //Instancia el gestor de la camara
                cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                //TorchCallback avisa sobre cambios en la linterna
                torchCallback = new CameraManager.TorchCallback() {
                    @Override
                    public void onTorchModeChanged(String id, boolean enabled) {
                        // The length check guards the index. Only reports for the chosen camera
                        // count.
                        if (cameraIds.length > 0 && cameraIds[cameraIndex].equals(id)) {
                            //Si el flash se apaga sin haberlo esperado detener el servicio
                            if (!enabled && !expectingTorchChange) {
                                // An off report that flashOn did not cause, such as the torch
                                // being switched off elsewhere, stops the service. The callback goes too,
                                // since onDestroy's flashOff skips it once running is false.
                                running=false;
                                cameraManager.unregisterTorchCallback(torchCallback);
                                stopSelf();
                            }
                            // Any report for this camera clears the flag, so only the first report
                            // after flashOn is excused.
                            expectingTorchChange=false;
                        }
                        super.onTorchModeChanged(id, enabled);
                    }
                };
                //Determina los dipositivos de la camara
                cameraIds = cameraManager.getCameraIdList();

                //Busca camaraas hsta recuperar una con flash
                if(cameraIds.length>0) {
                    for(int index=0; index<cameraIds.length; index++) {
                        cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraIds[index]);
                        try {
                            // A missing value unboxes from null and throws, and the catch then
                            // counts that camera as having no flash.
                            flashAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        }
                        catch (Exception e) {
                            flashAvailable =false;
                        }
                        // The first camera with a flash wins. If none has one, flashAvailable
                        // keeps the false of the last camera checked.
                        if(flashAvailable) {
                            cameraIndex=index;
                            break;
                        }
                    }
                }
                else {
                    flashAvailable =false;
                }
            } else {
                //Abrir la camara
                camera = Camera.open();
                //Determinar las configuraciones disponibles
                cameraParameters = camera.getParameters();
                //Obtener los tipos de flash disponibles
                List<String> modes = cameraParameters.getSupportedFlashModes();
                //Si algun tipo de flash esta disponible posicionarlo como el tipo de funcionamiento
                if(modes!=null) {
                    // Preference order is torch, on, red-eye, auto. With none of these present,
                    // flashAvailable stays false.
                    if(modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        flashMode=Camera.Parameters.FLASH_MODE_TORCH;
                        flashAvailable =true;
                    } else if(modes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        flashMode=Camera.Parameters.FLASH_MODE_ON;
                        flashAvailable =true;
                     } else if(modes.contains(Camera.Parameters.FLASH_MODE_RED_EYE)) {
                        flashMode=Camera.Parameters.FLASH_MODE_RED_EYE;
                        flashAvailable =true;
                     } else if(modes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                        flashMode=Camera.Parameters.FLASH_MODE_AUTO;
                        flashAvailable =true;
                    }
                }
                else {
                    flashAvailable =false;
                }
            }


            // Releases the legacy camera when no flash was found.
            if(!flashAvailable) {
                closeCamera();
            }
        }
        catch (Exception e) {
            //Mostrar un mensaje o cerrar la actividad
            errorNotifier.showError(context,"ER","SrvMain","open_camera",e.getMessage());
            stopSelf();
        }
    }

    /**
     * Resets state even on API 23+, where there is no Camera object to release. With running
     * false, both tasks stop at their next step.
     */
    public void closeCamera() {
        try {
            flashAvailable =false;
            running=false;
            flashMode="";
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if(camera!=null) {
                    camera.stopPreview();
                    camera.release();
                    camera=null;
                }
            }
        }
        catch (Exception e) {
            //Mostrar un mensaje o cerrar la actividad
            errorNotifier.showError(context,"ER","SrvMain","close_camera",e.getMessage());
            stopSelf();
        }
    }

    /**
     * On API 23+ the flag is raised before registering, because registering reports the current
     * torch state right away and that report must not stop the service.
     */
    public void flashOn() {
        //Encender el flash
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                expectingTorchChange = true;
                cameraManager.registerTorchCallback(torchCallback, null);
                cameraManager.setTorchMode(cameraIds[cameraIndex],true);
            } else {
                // Below 23 the stored flashMode is applied and the preview restarted on each call.
                cameraParameters.setFlashMode(flashMode);
                camera.setParameters(cameraParameters);
                camera.startPreview();
            }
        }
        catch (Exception e) {
            //Mostrar un mensaje o cerrar la actividad
            errorNotifier.showError(context,"ER","SrvMain","set_flashon",e.getMessage());
            stopSelf();
        }
    }

    /**
     * Only acts while running. The callback is removed first so this deliberate off is not seen as
     * unexpected.
     */
    public void flashOff() {
        //Apagar el flash
        try {
            if (running) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cameraManager.unregisterTorchCallback(torchCallback);
                    cameraManager.setTorchMode(cameraIds[cameraIndex], false);
                } else {
                    List<String> modes = cameraParameters.getSupportedFlashModes();
                    if (modes != null) {
                        // Without an off mode, the light is left as it is.
                        if (modes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            camera.setParameters(cameraParameters);
                            camera.startPreview();
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            //Mostrar un mensaje o cerrar la actividad
            errorNotifier.showError(context,"ER","SrvMain","set_flashoff",e.getMessage());
            stopSelf();
        }
    }
}
