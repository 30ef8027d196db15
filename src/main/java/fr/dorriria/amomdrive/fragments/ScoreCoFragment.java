/*
 * Vehicle form for an eco-score option. An energy spinner, an age spinner and a CO2 field feed
 * four fields, which the validate click turns into the "activateScoreco", "co2V7",
 * "energieVehicule" and "ageVehicule" settings. Whether arguments are set decides the mode.
 * Without them (sign-up flow) the button reads "poursuivre", and saving calls signUp and then
 * moves to ResetPasswordFragment. With them (opened from settings) the form is pre-filled from
 * register.settings, and saving checks the device before updating attributes and opening
 * MainActivity. Progress is shown before each remote call and hidden in every callback path.
 */
package fr.dorriria.amomdrive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.mobilehelper.util.ThreadUtils;

import fr.dorriria.amomdrive.MainActivity;
import fr.dorriria.amomdrive.R;
import fr.dorriria.amomdrive.Register;
import fr.dorriria.amomdrive.SubClass.RegisterFragment;
import fr.dorriria.amomdrive.SubClass.EventEditText;
import fr.dorriria.amomdrive.cloud.CloudSyncManager;
import fr.dorriria.amomdrive.cloud.HtmlTexts;

public class ScoreCoFragment extends RegisterFragment {

	/**
	 * 1 when the option is on, 0 when off; only the validate click assigns it.
	 */
	int scorecoActivated;
	/**
	 * Spinner position of the energy choice; saved as its decimal string and later passed back to
	 * setSelection.
	 */
	int energyIndex = 0;
	/**
	 * "0000" and "2000" are markers for age positions 0 and 1; any other position stores the array
	 * label itself.
	 */
	String ageValue = "0000";
	int co2Value = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.scoreco, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		final EventEditText CO2Field = (EventEditText) register.findViewById(R.id.CO2V7);
        final View.OnClickListener OnValidate = new View.OnClickListener() {

            public void onClick(View view) {

                // Example trace: age marker "2000" forces activation with CO2 150, whatever was
                // typed. "0000" turns the option off. Otherwise, empty text or "0" turns it off,
                // and text like "120" activates it with 120. Integer.valueOf needs the text to be
                // a plain integer.
                String co2Text = CO2Field.getText().toString();
                if (ageValue.equalsIgnoreCase("2000")) {
                    scorecoActivated = 1;
                    co2Value = 150;
                } else if (ageValue.equalsIgnoreCase("0000")) {
                    scorecoActivated = 0;
                    co2Value = 0;
                } else if (co2Text.isEmpty() || co2Text.equalsIgnoreCase("0")) {
                    co2Value = 0;
                    scorecoActivated = 0;
                } else {
                    scorecoActivated = 1;
                    co2Value = Integer.valueOf(co2Text);
                }
                // Fields are assigned before saveScoreco, which reads them when building the
                // settings map.
                saveScoreco();
            }
        };

        String nextButtonText;
        // Non-null arguments mean the screen came from settings, so the label is "valider" instead
        // of "poursuivre".
        if (getArguments() != null) {
            nextButtonText = register.getResources().getString(R.string.valider);
        } else {
            nextButtonText = register.getResources().getString(R.string.poursuivre);
        }
        // The same button instance is reused by the editor callbacks below, so it can be put back
        // after editing.
        final SingleButtonFragment scorecoButon = new SingleButtonFragment(nextButtonText, OnValidate);

        register.showButtonsFragment(scorecoButon);
        register.sectionLabel.setText(HtmlTexts.appNameTitle);
        register.carLabel.setText(HtmlTexts.scorecoTitle);

		TextView regecotexte = (TextView) register.findViewById(R.id.regecotexte);
        regecotexte.setText(HtmlTexts.scorecoActivationHint);

		final TextView casesView = (TextView) register.findViewById(R.id.cases);
		final TextView regv7View = (TextView) register.findViewById(R.id.regv7);
		final TextView regEcoView = (TextView) register.findViewById(R.id.regecotexte);
		final TextView regv7ImageView = (TextView) register.findViewById(R.id.regv7);

		// While the CO2 field is being edited, the bottom area is blanked. Next or back restores
		// the validate button.
		CO2Field.setActions(new EventEditText.EditorActions() {

            @Override
            public void onNextAction() {
                register.showButtonsFragment(scorecoButon);
            }
			@Override
			public void onFocusTouched() {
                register.showButtonsFragment(new BlankFragment());
			}

			@Override
			public void onKeyBack() {
                register.showButtonsFragment(scorecoButon);
			}

			@Override
			public void onDoneAction() {
				
			}
		});

		regEcoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		// Tapping the regv7 label shows the colonnev7 drawable in a dialog with an OK label.
		regv7ImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView imageView = new ImageView(register);
				imageView.setImageResource(R.drawable.colonnev7);
				register.showImageDialog(imageView, HtmlTexts.okLabel);
			}
		});

		final Spinner nrjSpinner = (Spinner) register.findViewById(R.id.spinnernrj);
        // Entries come from R.array.nrj; only the selected position is kept, not the label.
        ArrayAdapter<CharSequence> nrjAdapt = ArrayAdapter.createFromResource(register, R.array.nrj, R.layout.spinner_item);
        nrjAdapt.setDropDownViewResource(R.layout.spinner_drop);
        nrjSpinner.setAdapter(nrjAdapt);
        nrjSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                energyIndex = position;
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // With no selection the energy index falls back to 0, the same as the first entry.
                energyIndex = 0;
            }
        });

		final Spinner ageSpinner = (Spinner) register.findViewById(R.id.spinnerage);
		ArrayAdapter<CharSequence> ageAdapt = ArrayAdapter.createFromResource(register, R.array.age, R.layout.spinner_item);
		ageAdapt.setDropDownViewResource(R.layout.spinner_drop);
        ageSpinner.setAdapter(ageAdapt);
        ageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] ageArray = getResources().getStringArray(R.array.age);
                // Position 1 dims and locks the CO2 field and the regv7 label, since validate then
                // forces CO2 to 150 and ignores the field.
                if (position == 1) {
                    ageValue = "2000";
                    casesView.setAlpha(0.5f);
                    regv7View.setAlpha(0.5f);
                    regv7View.setClickable(false);
                    CO2Field.setAlpha(0.5f);
                    CO2Field.setClickable(false);
                    CO2Field.setCursorVisible(false);
                    CO2Field.setFocusable(false);
                    CO2Field.setFocusableInTouchMode(false);
                } else if (position == 0) {
                    ageValue = "0000";
                    casesView.setAlpha(1f);
                    regv7View.setAlpha(1f);
                    regv7View.setClickable(true);
                    CO2Field.setAlpha(1f);
                    CO2Field.setClickable(true);
                    CO2Field.setCursorVisible(true);
                    CO2Field.setFocusable(true);
                    CO2Field.setFocusableInTouchMode(true);
                } else {
                    // The stored label is what the restore code below matches against ageArray to
                    // find the position again.
                    ageValue = ageArray[position];
                    casesView.setAlpha(1f);
                    regv7View.setAlpha(1f);
                    CO2Field.setAlpha(1f);
                    CO2Field.setClickable(true);
                    regv7View.setClickable(true);
                    CO2Field.setCursorVisible(true);
                    CO2Field.setFocusable(true);
                    CO2Field.setFocusableInTouchMode(true);
                }
            }

            // Same as position 0: the marker "0000" with the field fully enabled.
            public void onNothingSelected(AdapterView<?> parent) {
                ageValue = "0000";
                casesView.setAlpha(1f);
                regv7View.setAlpha(1f);
                CO2Field.setAlpha(1f);
                CO2Field.setClickable(true);
                regv7View.setClickable(true);
                CO2Field.setCursorVisible(true);
                CO2Field.setFocusable(true);
                CO2Field.setFocusableInTouchMode(true);
            }

        });

		// Pre-filling happens only when opened from settings with the option already active;
		// otherwise both spinners keep their defaults.
		if (getArguments() != null) {
			if (register.settings.get("activateScoreco").equalsIgnoreCase("1")) {
				String[] ageArray = register.getResources().getStringArray(R.array.age);
				String ageVehicule = register.settings.get("ageVehicule");
				int ageIndex = 0;
				// Reverse of the age mapping: "2000" gives position 1, and a label gives its own
				// index. "0000" or a value found nowhere leaves 0. Example: a saved value equal to
				// ageArray[3] gives ageIndex 3.
				if (ageVehicule.equalsIgnoreCase("2000")) {
					ageIndex = 1;
				} else {
					for (int i = 0; i < ageArray.length; i++) {
						if (ageArray[i].equalsIgnoreCase(ageVehicule)) {
							ageIndex = i;
							break;
						}
					}
				}
				// The energy index was saved as a decimal string, so it is parsed back to a
				// position.
				nrjSpinner.setSelection(Integer.valueOf(register.settings.get("energieVehicule")));
				// setSelection leads to onItemSelected, which sets ageValue and the field state to
				// match.
				ageSpinner.setSelection(ageIndex);
				// CO2 text is restored only for real age entries, because positions 0 and 1 ignore
				// the field on validate.
				if ((ageIndex != 0) && (ageIndex != 1)) {
					CO2Field.setText(register.settings.get("co2V7"));
				}
			}
		}
	}

	private void saveScoreco() {
        // The map is reloaded from prefs, then the four keys are put and the map is written back,
        // so other stored keys stay in the same map.
        register.settings = register.prefs.getUserStatic();
        register.settings.put("activateScoreco",
				Integer.toString(scorecoActivated));
        register.settings.put("co2V7",
				Integer.toString(co2Value));
        register.settings.put("energieVehicule",
				Integer.toString(energyIndex));
        register.settings.put("ageVehicule", ageValue);
        register.prefs.setUserStatic(register.settings);

        final CloudSyncManager cloudSyncManager = new CloudSyncManager(register);

        // No arguments: sign-up flow, so the stored user is registered through a Cognito
        // SignUpHandler.
        if (getArguments() == null) {
            SignUpHandler signupCallback = new SignUpHandler() {
                @Override
                public void onSuccess(CognitoUser cognitoUser, boolean userConfirmed, CognitoUserCodeDeliveryDetails codeDeliveryDetails) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        public void run() {
                            register.hideProgress();
                            // On success the user moves to ResetPasswordFragment, with this
                            // fragment as the one being replaced.
                            register.replaceFragments(new ResetPasswordFragment(), ScoreCoFragment.this);
                        }
                    });
                };
                @Override
                public void onFailure(final Exception error) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        public void run() {
                            register.hideProgress();
                            error.printStackTrace();
                            // An existing account is detected from the exception message text. The
                            // user gets a toast and the Register activity is opened again.
                            if (error.getMessage().contains("UsernameExistsException")) {
                                Toast.makeText(register, register.getResources().getString(R.string.userAlreadyExists), Toast.LENGTH_LONG).show();
                                register.openActivity(Register.class);
                            } else {
                                Toast.makeText(register, getResources().getString(R.string.communicationError), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            };
            register.showProgress();
            cloudSyncManager.signUp(signupCallback);
        } else {
            // Used only after checkDevice reports the same device; on success it opens
            // MainActivity.
            final CloudSyncManager.TaskCallback updateCallback = new CloudSyncManager.TaskCallback() {
                @Override
                public void onSuccess() {
                    register.hideProgress();
                    register.openActivity(MainActivity.class);
                }

                @Override
                public void onFailure(final Exception error) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        public void run() {
                            register.hideProgress();
                            error.printStackTrace();
                            Toast.makeText(register, getResources().getString(R.string.communicationError), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            };

            // Opened from settings: the device is checked first. Another device gives a toast and
            // goes back to Register; the same device goes on to updateAttributes.
            CloudSyncManager.DeviceCheckListener checkCallback = new CloudSyncManager.DeviceCheckListener() {
                @Override
                public void onNewDevice() {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        public void run() {
                            register.hideProgress();
                            Toast.makeText(register, register.getResources().getString(R.string.otherDevice), Toast.LENGTH_LONG).show();
                            register.openActivity(Register.class);
        }
                    });
                }

                @Override
                public void onSameDevice() {
                   // Progress stays visible here; updateCallback hides it when the update ends.
                   cloudSyncManager.updateAttributes(updateCallback);
                }

                @Override
                public void onFailure(final Exception error) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        public void run() {
                            register.hideProgress();
                            error.printStackTrace();
                            Toast.makeText(register, register.getResources().getString(R.string.communicationError), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            };
            register.showProgress();
            cloudSyncManager.checkDevice(checkCallback);
        }
    }
}
