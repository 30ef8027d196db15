/*
 * Data-consent screen in the register flow. onViewCreated finds the privacy link row, and onResume
 * makes it fire an ACTION_VIEW intent for the policy address. onResume also installs a validate
 * button that leads to onAcceptClicked. That method either asks the user to confirm a refusal or
 * goes straight to sendConsent. sendConsent uploads "1" or "0" through CloudSyncManager.saveRgpd;
 * success opens MainActivity, and failure hides the progress and shows a communication-error
 * toast.
 */
package fr.dorriria.amomdrive.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amazonaws.mobilehelper.util.ThreadUtils;

import fr.dorriria.amomdrive.MainActivity;
import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.SubClass.RegisterFragment;
import fr.dorriria.amomdrive.cloud.CloudSyncManager;
import fr.dorriria.amomdrive.cloud.DialogListener;
import fr.dorriria.amomdrive.cloud.HtmlTexts;

public class RgpdFragment extends RegisterFragment {
	    LinearLayout privacyLayout;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			return inflater.inflate(R.layout.rgpd, container, false);
		}

		@Override
		public void onResume() {
			super.onResume();
			register.sectionLabel.setText(HtmlTexts.personalDataTitle);
			register.carLabel.setText(HtmlTexts.appNameTitle);

			// privacyLayout is assigned in onViewCreated, which runs before onResume, so it is set
			// by the time this listener is attached.
			privacyLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.privacyPolicyAdress)));
					startActivity(intent);
				}
			});

			final View.OnClickListener OnValidate = new View.OnClickListener() {

				public void onClick(View view) {
					onAcceptClicked();
				}
			};
			String nextButtonText = register.getResources().getString(R.string.valider);
			// The button is rebuilt on every resume and replaces whatever bottom area the previous
			// screen left.
			final SingleButtonFragment rgpdButon = new SingleButtonFragment(nextButtonText, OnValidate);

			register.showButtonsFragment(rgpdButon);

		}

		@Override
		public void onViewCreated (View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			privacyLayout = (LinearLayout) register.findViewById(R.id.disclaimerGPSLinkClickable);
		}

		/**
		 * An unchecked box asks for confirmation first. "OK" sends the refusal "0", and "cancel"
		 * ticks the box again instead of sending.
		 */
		private void onAcceptClicked(){
			// The box is read at click time, so the consent sent matches the state when validate
			// is pressed, not when the screen opened.
			final CheckBox rgpdCheckBox = (CheckBox) register.findViewById(R.id.rgpdOk);

			if (!rgpdCheckBox.isChecked()) {
                DialogListener listener = new DialogListener() {

                    @Override
                    public void onNegative() {
						sendConsent(rgpdCheckBox);
                    }
                    @Override
                    public void onPositive() {
                        // In this branch the box is unchecked, so toggling ticks it again. Nothing
                        // is sent; the user must press validate once more.
                        rgpdCheckBox.setChecked(!rgpdCheckBox.isChecked());
                    }
                };
                register.showChoiceDialog(listener,
                        HtmlTexts.dataRefusalMessage,
                        HtmlTexts.cancelLabel,
                        HtmlTexts.okLabel
                );

			}else {
				sendConsent(rgpdCheckBox);
			}
		}
		private void sendConsent(CheckBox rgpdCheckBox){
			// Progress is shown before the asynchronous save; each callback branch hides it again.
			register.showProgress();
			// Example: a ticked box sends "1". An unticked box, once the refusal is confirmed,
			// sends "0".
			String rgpdVal = "0";
			if (rgpdCheckBox.isChecked()) {
				rgpdVal = "1";
			}

			CloudSyncManager cloudSyncManager = new CloudSyncManager(register);
			CloudSyncManager.TaskCallback callback = new CloudSyncManager.TaskCallback() {
				@Override
				public void onSuccess() {
					Log.e("RGPD","res: "+register.prefs.isDonneesAck());
					// UI work is posted through ThreadUtils.runOnUiThread because the callback may
					// arrive off the main thread.
					ThreadUtils.runOnUiThread(new Runnable() {
						public void run() {
							register.hideProgress();
							register.openActivity(MainActivity.class);
						}
					});
				}

				@Override
				public void onFailure(final Exception error) {
					ThreadUtils.runOnUiThread(new Runnable() {
						public void run() {
							register.hideProgress();
							Toast.makeText(register, getResources().getString(R.string.communicationError), Toast.LENGTH_LONG).show();
						}
					});
					error.printStackTrace();

				}
			};
			cloudSyncManager.saveRgpd(callback, rgpdVal);
		}
	};
