/*
 * Pairs the app with the pastille through a Bluetooth beacon scan and then saves the result.
 * onResume finds the views, measures the progress bar once layout is done, and builds both the
 * scan status listener and the button click listener. A tap checks location permission on Android
 * M and later, then calls startScan. Progress moves the bar to the right, and a "none" result
 * opens a retry dialog; any other result goes straight to onSynchroDone. onSynchroDone stores the
 * result, then either swaps to ScoreCoFragment or starts MinutePing and opens MainActivity,
 * depending on whether the fragment has arguments.
 */
package fr.dorriria.amomdrive.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import fr.dorriria.amomdrive.MainActivity;
import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.Services.MinutePing;
import fr.dorriria.amomdrive.SubClass.RegisterFragment;
import fr.dorriria.amomdrive.cloud.BluetoothBeaconScanner;
import fr.dorriria.amomdrive.cloud.DialogListener;
import fr.dorriria.amomdrive.cloud.HtmlTexts;

/**
 * Fragment permettant la synchronisation entre la pastille et l'application
 */
@SuppressLint("ValidFragment")
public class SynchroFragment extends RegisterFragment {

    private TextView syncStatus;

    BluetoothBeaconScanner scanner;

    private BluetoothBeaconScanner.StatusListener bleCallback;

    private String lastResult;
    private Button syncButton;

    private View.OnClickListener clickListener;

    private ReglesFragment originFragment;

    /**
     * Both values are filled in by the global-layout listener in onResume and stay 0 until the bar
     * has been laid out.
     */
    private int barWidth;

    private float barX;

    /**
     * Set true by startScan and back to false only when a result arrives, so taps are ignored
     * while a scan is running.
     */
    private boolean busy = false;

    /**
     * The origin fragment is only set here and is later passed to replaceFragment when moving on to
     * ScoreCoFragment.
     */
    public SynchroFragment(ReglesFragment originFragment) {
        this.originFragment=originFragment;
    }

    /**
     * @return Interface graphique de la Class SynchroFragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);


        return inflater.inflate(R.layout.synchro_ens, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the scan so that it does not keep reporting after the fragment has left its host.
        if (scanner!=null)
            scanner.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        final View syncBar = register.findViewById(R.id.barresyncrocursor);
        syncButton = register.findViewById(R.id.synchroLE);
        syncStatus = register.findViewById(R.id.synchroencours);
        syncStatus.setVisibility(View.INVISIBLE);

        ViewTreeObserver vto =syncBar.getViewTreeObserver();

        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout() {

                    // The listener removes itself on its first call, so the width and x are read
                    // once, after layout. Before layout, getWidth would return 0.
                    syncBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    barWidth =syncBar.getWidth();
                    barX =syncBar.getX();

                }
            });
        }

        bleCallback = new BluetoothBeaconScanner.StatusListener() {

            DialogListener dialogListener = new DialogListener() {
                @Override
                public void onNegative() {
                    // Puts the bar back at the x measured after layout, undoing the progress
                    // moves, then scans again.
                    syncBar.animate().x(barX);

                    startScan();

                }

                @Override
                public void onPositive() {
                    // Finishes with lastResult still "none", so "none" is what gets saved as the
                    // pastille.
                    onSynchroDone();

                }
            };


            @Override
            public void onProgress(final int progress) {
                // The work is posted to the UI thread because views may only be animated there,
                // whatever thread reports progress.
                register.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("BLE ",Integer.toString(progress));
                        if ( progress %4 ==0){
                            // Integer division is used here: a 500 px bar moves 100 px on each of
                            // progress 0, 4, 8, 12 and 16, a full width after five steps.
                            syncBar.animate().translationXBy(barWidth/5);
                        }

                    }
                });

            }

            @Override
            public void onResult(final String result) {

                register.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears busy first so that the button responds again, whichever branch
                        // follows.
                        busy=false;
                        lastResult = result;
                        // "none" is matched case-insensitively and means no pastille was found.
                        if (lastResult.equalsIgnoreCase("none")) {
                            register.showChoiceDialog(dialogListener,HtmlTexts.pastilleNotFoundMessage,HtmlTexts.laterLabel,HtmlTexts.syncLabel);

                        }
                        else{
                            Toast.makeText(register,register.getResources().getString(R.string.pastilleSynchronisee), Toast.LENGTH_LONG).show();
                            onSynchroDone();
                        }

                    }
                });

            }
        };

        clickListener = new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if(!busy) {

                    String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


                        // requestPermissions is called on the fragment, so the answer comes back
                        // to onRequestPermissionsResult below; request code 0 is not checked
                        // there.
                        if (register.hasPermission(permissions[0])) {
                            startScan();
                        } else
                            requestPermissions(permissions, 0);

                    } else {
                        startScan();
                    }
                }
            }
        };

        syncButton.setOnClickListener(clickListener);

    }

    /**
     * Fonction excécuter lorsque la synchronisation est effectué
     */
    public void onSynchroDone(){

        syncStatus.setVisibility(View.INVISIBLE);

        // Reloads the stored user settings before adding the pastille, so the other saved entries
        // are kept.
        register.settings = register.prefs.getUserStatic();

        register.settings.put("pastille", lastResult);

        register.prefs.setUserStatic(register.settings);

        register.prefs.setContrat(register.contract);

        // With no arguments, control returns into the registration flow, and originFragment goes
        // to replaceFragments.
        if (getArguments()==null) {

            register.replaceFragments(
                    new ScoreCoFragment(),
                    originFragment
            );
        } else {
            // Flags a pending pastille sync before MinutePing is started, if it is not already
            // running.
            register.prefs.setPastilleToSync(true);
            if(!MinutePing.isRunning()) {
                Log.e("MinutePing","From SynchroBouton");
                Intent intent = new Intent(register, MinutePing.class);
                // API levels above N_MR1 (26 and up) need startForegroundService; older versions
                // use startService.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                    register.startForegroundService(intent);
                else
                    register.startService(intent);
            }
            register.openActivity(MainActivity.class);
        }

    }

    /**
     * The scan asked for by the tap starts once the location permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On denial nothing happens and busy stays false, so the next tap asks for the permission
        // again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startScan();
    }

    public void startScan() {
        busy=true;
        scanner=new BluetoothBeaconScanner(bleCallback);

        if (!scanner.isScanning()) {
            scanner.start();
            // The status text stays visible until onSynchroDone hides it.
            syncStatus.setVisibility(View.VISIBLE);

        }

    }
}
