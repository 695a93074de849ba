/*
 * Shows one circular icon for each configured network id except 0 and animates each into a ring
 * around the middle of the screen. Tapping an icon logs in to that network or, after confirmation,
 * logs out. When an icon settles, or after a login, the first user from that network's
 * DialogRepository supplies a photo, and a small network badge animates in; logout restores the
 * plain icon and hides the badge. The add-account button opens MainActivity and clears the
 * preference for showing this screen; a local "finish" broadcast also closes it. The receiver is
 * registered in onCreate and onRestart and unregistered in onStop, so each start is paired with
 * one stop.
 */
package com.cydeno.flipsi.ui.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.cydeno.flipsi.AppConfig;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.b.DialogRepository;
import com.cydeno.flipsi.b.NetworkManager;
import com.cydeno.flipsi.b.PreferenceUtils;
import com.cydeno.flipsi.c.CircleTransformation;
import com.cydeno.flipsi.c.Logger;
import com.cydeno.flipsi.c.NetworkIconFactory;
import com.cydeno.flipsi.network.b.BaseActivity;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Network;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.b.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NetworksActivity extends BaseActivity {

    /**
     * Its measured size positions the ring; planet views are added to it at runtime.
     */
    private RelativeLayout galaxyLayout;
    private Button addAccountButton;

    /**
     * Cached in onCreate; every later method uses resources and networkManager without checking
     * them.
     */
    private Resources resources;
	private NetworkManager networkManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When LoginActivity's static flag is set, the activity closes before any layout, listener
		// or receiver is set up.
		if (LoginActivity.autoLoginSuppressed) {
			finish();
			return;
		}

		setContentView(R.layout.activity_networks);

		resources = getResources();
		networkManager = NetworkManager.getInstance(getApplicationContext());

		galaxyLayout = (RelativeLayout) findViewById(R.id.galaxy);

		addAccountButton = (Button) findViewById(R.id.btnAddAcc);

		// initPlanets needs galaxyLayout's measured width and height, which exist only after the
		// first layout pass. The listener removes itself, so the planets are added once and not on
		// every relayout.
		galaxyLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
                galaxyLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				initPlanets();
			}
		});


		addAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Leaving through this button turns off the preference for showing this screen.
				PreferenceUtils.setShowNetworksScreen(getApplicationContext(), false);

				Intent intent = new Intent(NetworksActivity.this, MainActivity.class);
				startActivity(intent);
				NetworksActivity.this.finish();
			}
		});

        broadcastManager = LocalBroadcastManager.getInstance(this);

        finishReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // The filter admits only "finish", so this check repeats what the filter
                    // already guarantees.
                    if (action.equals("finish")) {
                        NetworksActivity.this.finish();
                    }
                }
            };


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("finish");

        broadcastManager.registerReceiver(finishReceiver, intentFilter);

        addAccountButton.setVisibility(View.VISIBLE);
	}

    private LocalBroadcastManager broadcastManager;

    private BroadcastReceiver finishReceiver;

	protected void initPlanets() {
		final float PLANET_SIZE = resources.getDimensionPixelSize(R.dimen.planet_size);
		Logger.log("NetworksActivity init1 " + PLANET_SIZE);
        // Top-left corner that centres one planet: a 1080 px wide layout with 200 px planets gives
        // 440.
        final float centerX = (galaxyLayout.getWidth() - PLANET_SIZE) * 0.5f;
        final float centerY = (galaxyLayout.getHeight() - PLANET_SIZE) * 0.5f;

        ArrayList<Integer> networks = new ArrayList<Integer>();
		// Network id 0 gets no planet.
		for (int networkId : AppConfig.NETWORK_IDS) {
			if (networkId == 0) {
				continue;
			}
			networks.add(networkId);
		}
		int count = networks.size();

        final float radius = resources.getDimensionPixelSize(R.dimen.orbit_radius);
        // Angular step between planets, for example 72 degrees for 5 networks. If no ids remain,
        // count is 0 and the loop body never runs.
        final float angle = 360f / count;
        long delay = 0;
		for (int i = 0; i < count; i++) {
            final View planetView  = getLayoutInflater().inflate(R.layout.planeta, null);
            galaxyLayout.addView(planetView);

			final ImageView planetImage = (ImageView) planetView.findViewById(R.id.planeta);
            final int networkId = networks.get(i);
            Bitmap bmp = NetworkIconFactory.getIcon(networkId, PLANET_SIZE, 1, this);
            bmp = new CircleTransformation((int) (PLANET_SIZE * 0.5f), 0).a(bmp);
            planetImage.setImageBitmap(bmp);
			planetImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					onNetworkClicked(networkId, planetView);
                }
            });

			final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) planetImage.getLayoutParams();
            // Every planet is turned by a fixed 41 degrees, so with 4 networks planet 1 sits at
            // 131 degrees.
            final float initAngle = i * angle + 41;
            // Target is the centre plus the radius along the planet's angle, minus the image's own
            // margins. With centerX 440, radius 300 and 41 degrees this gives about 440 + 226 =
            // 666 before the margin.
            final float targetX = centerX + ((float) Math.cos(initAngle * Math.PI / 180.0) * radius ) - params.leftMargin;
            final float targetY = centerY + ((float) Math.sin(initAngle * Math.PI / 180.0) * radius ) - params.topMargin;

            // The children share the set's interpolator and its 1000 ms duration. Each planet
            // starts 100 ms after the one before it.
            AnimationSet as = new AnimationSet(true);
            // With fillAfter off the view snaps back when the animation ends, so onAnimationEnd
            // moves it for good through layout margins.
            as.setFillAfter(false);
            as.setStartOffset(delay);
            as.setDuration(1000);
            as.setAnimationListener(new Animation.AnimationListener() {

                private boolean ended;

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // The flag makes the relayout and photo load run once even if onAnimationEnd
                    // is delivered again.
                    if (ended) {
                        return;
                    }

                    ended = true;

                    planetView.clearAnimation();
                    // Fresh params at the view's current size, with margins at the target, keep
                    // the planet where the animation left it.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(planetView.getWidth(), planetView.getHeight());
                    lp.setMargins((int) targetX, (int) targetY, 0, 0);
                    planetView.setLayoutParams(lp);

					// Only networks that are already logged in get a photo and a badge after the
					// fly-in.
					if (networkManager.isLoggedIn(networkId)) {
						loadPlanetPhoto(networkId, planetView);
                    }
                }
            });

            // These are deltas from the laid-out position: the planet starts five times the centre
            // offset away, 2200 px for a centerX of 440, and moves to the target.
            TranslateAnimation transAnim = new TranslateAnimation(centerX * 5f, targetX, centerY * 5f, targetY);
            as.addAnimation(transAnim);

            AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
            as.addAnimation(alphaAnim);

            // Grows from 10% to full size about the default top-left pivot while it fades in.
            ScaleAnimation scaleAnim = new ScaleAnimation(0.1f, 1f, 0.1f, 1f);
            as.addAnimation(scaleAnim);

            planetView.startAnimation(as);
			delay += 100L;
		}
	}

	protected void onNetworkClicked(final int networkId, final View planetView) {
		if (!networkManager.isLoggedIn(networkId)) {
			// A login that returns an account refreshes the add button and loads the photo. For
			// network 1 the photo is loaded even when no account is returned, and the button is
			// left alone.
			networkManager.logIn(networkId, true, this, new Network.NetworkListener() {
				@Override
				public void loginSuccess(Account account) {

					Map<String, String> params = new HashMap<String, String>();
					params.put("networkId", String.valueOf(networkId));
					params.put("screen", "NetworksActivity");
					FlurryAgent.logEvent("Network login success", params);

					if (account != null) {
						updateAddButton();
						loadPlanetPhoto(networkId, planetView);
					} else if (networkId == 1) {
						loadPlanetPhoto(1, planetView);
					}
				}
			});
        } else {
            AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this);
            // The confirmation text is alert_logout formatted with the network's name.
            String title = String.format(getString(R.string.alert_logout),
                    networkManager.getNetworkName(networkId));
            dialogBuilder.setMessage(title);
            dialogBuilder.setPositiveButton(getString(android.R.string.yes), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					networkManager.logOut(networkId, NetworksActivity.this);
                    // After logOut the planet is reset at once, without waiting for any result.
                    hideSatellite(networkId, planetView);
                    updateAddButton();

					Map<String, String> params = new HashMap<String, String>();
					params.put("networkId", String.valueOf(networkId));
					params.put("screen", "NetworksActivity");
					FlurryAgent.logEvent("Network logOut", params);
				}
			}, true);
			dialogBuilder.show();
		}
	}

	protected void updateAddButton() {
		// Accounts are refreshed before counting, so a login or logout that just happened counts.
		// With none left, the button is made INVISIBLE and still takes up its space.
		networkManager.refreshAccounts();
		if (networkManager.getAccounts().size() > 0) {
			addAccountButton.setVisibility(View.VISIBLE);
		} else {
			addAccountButton.setVisibility(View.INVISIBLE);
		}
	}

	protected void loadPlanetPhoto(int networkId, final View planetView) {
		DialogRepository dialogRepository = DialogRepository.getInstance(networkId, this);
		// Without a repository nothing happens: no spinner, no photo and no badge.
		if (dialogRepository != null) {
            // A final copy, so that the anonymous callbacks below can capture the network id.
            final int networkId2 = networkId;
            final ImageView planetImage = (ImageView) planetView.findViewById(R.id.planeta);
            final ProgressBar progressBar = (ProgressBar) planetView.findViewById(R.id.progressBar1);

            progressBar.setVisibility(View.VISIBLE);

            dialogRepository.loadUsers(new DialogRepository.UsersCallback() {
                @Override
                public void onUsersLoaded(ArrayList<User> list) {
                    // A null or empty user list only hides the spinner, and no badge is shown.
                    if (list == null || list.size() == 0) {
                        progressBar.setVisibility(View.GONE);
                        return;
                    }
                    User user = list.get(0);
                    String url = user.getPhotoUrl();

                    // Both image outcomes end in finishLoading, so the badge appears whether the
                    // photo loads or fails. Without a URL the badge appears straight away.
                    if (url != null && !url.equals("")) {
                        com.d.c.u picasso = com.d.c.u.a(getApplicationContext());
                        int avaSize = resources.getDimensionPixelSize(R.dimen.planet_size);
                        picasso.a(url)
                                .a(avaSize, avaSize)
                                .a(new CircleTransformation((int) (avaSize * 0.5f), 0))
                                .c()
                                .b(R.drawable.ava_round)
                                .a(planetImage.getDrawable())
                                .a(planetImage, new com.d.c.e() {
                            @Override
                            public void onSuccess() {
                                finishLoading();
                            }

                            @Override
                            public void onError() {
                                finishLoading();
                            }

                            private void finishLoading() {
                                progressBar.setVisibility(View.GONE);
								showSatellite(networkId2, planetView);
                            }
                        });
                    } else {
                        progressBar.setVisibility(View.GONE);
						showSatellite(networkId2, planetView);
                    }
                }
            });
        }
    }

	private void showSatellite(int networkId, View planetView) {
		// The badge is 35% of the planet size, so a 200 px planet gets a 70 px badge.
		final float SATELLITE_SIZE = resources.getDimensionPixelSize(R.dimen.planet_size) * 0.35f;
		RelativeLayout satellite = (RelativeLayout) planetView.findViewById(R.id.sateliteLay);
		ImageView satelliteImage = (ImageView) planetView.findViewById(R.id.satelite);

		Bitmap bmp = NetworkIconFactory.getIcon(networkId, SATELLITE_SIZE, 2, this);
		bmp = new CircleTransformation((int) (SATELLITE_SIZE * 0.5f), 0).a(bmp);

		satelliteImage.setImageBitmap(bmp);

		satellite.startAnimation(AnimationUtils.loadAnimation(this, R.anim.satelite_anim));
		satellite.setVisibility(View.VISIBLE);
	}

	private void hideSatellite(int networkId, View planetView) {
		final int PLANET_SIZE = resources.getDimensionPixelSize(R.dimen.planet_size);
		ImageView planetImage = (ImageView) planetView.findViewById(R.id.planeta);
		ProgressBar progress = (ProgressBar) planetView.findViewById(R.id.progressBar1);
		// The spinner is hidden in case the logout comes while a photo is still loading.
		progress.setVisibility(View.GONE);

		// The network icon at full planet size replaces any photo.
		Bitmap bmp = NetworkIconFactory.getIcon(networkId, PLANET_SIZE, 1, this);
		bmp = new CircleTransformation((int) (PLANET_SIZE * 0.5f), 0).a(bmp);
		planetImage.setImageBitmap(bmp);

		RelativeLayout satellite = (RelativeLayout) planetView.findViewById(R.id.sateliteLay);
		satellite.startAnimation(AnimationUtils.loadAnimation(this, R.anim.satelite_anim_hide));
		satellite.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Registers again what onStop removed; onCreate covers the first start, and onRestart does
		// not run then.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("finish");
		broadcastManager.registerReceiver(finishReceiver, intentFilter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts a timed event that onStop ends.
		FlurryAgent.logEvent("NetworksActivity show", true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.endTimedEvent("NetworksActivity show");

        broadcastManager.unregisterReceiver(finishReceiver);
	}
}
