/*
 * Shows one store product passed in through arguments and lets the user get or buy it. onCreate
 * takes the activity's toolbar and clears its custom content. onCreateView fills in the
 * description, price button and main icon, then starts a preview chain. Each preview is downloaded
 * on a background thread, posted back through a Handler, sized to its view's width, and then
 * starts the next preview. The buy button sends a ContentRequest; code 28 offers a coin refill,
 * and a successful refill reloads the balance into the toolbar subtitle.
 */
package com.cydeno.flipsi.ui.screen;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.billing.BillingHelper;
import com.cydeno.flipsi.billing.IntCallback;
import com.cydeno.flipsi.data.ContentRepository;
import com.cydeno.flipsi.network.requests.ContentRequest;
import com.cydeno.flipsi.objects.Content;
import com.cydeno.flipsi.objects.Product;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.ui.dialog.YesNoDialog;
import com.cydeno.flipsi.utils.AvatarTransformation;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.leakcanary.RefWatcher;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ProductDetailFragment extends Fragment {
	private ImageView previewImage1;
	private ImageView previewImage2;
	private ImageView previewImage3;
	private String[] previewUrls;
	private TextView descriptionView;
	private ProgressBar progressBar;
	private Button buyButton;
	private Toolbar toolbar;
	
	/**
	 * onCreateView reads the product back under the same "product" key, so instances are meant to
	 * be built here.
	 */
	public static ProductDetailFragment newInstance(final Product product) {
		ProductDetailFragment fragment = new ProductDetailFragment();
		Bundle args = new Bundle(1);
		args.putParcelable("product", product);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The host is cast to MainActivity. Its toolbar progress is set to full and its custom
		// content is emptied, which removes views other screens added there, such as
		// NewGroupChatFragment's chips bar.
		if (getActivity() != null) {
			MainActivity mainActivity = (MainActivity) getActivity();
			toolbar = mainActivity.getToolbar();
			mainActivity.setToolbarProgress(1.0f);
			LinearLayout toolbarContent = (LinearLayout)getActivity().findViewById(R.id.toolbar_content);
			toolbarContent.removeAllViews();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.product_details, container, false);
		bindViews(v);

		final Product product = (Product) getArguments().getParcelable("product");
		
		// toolbar stays null if onCreate ran while no activity was attached.
		if (toolbar != null) {
			toolbar.setTitle(product.getName());
		}
		
		// The description is rendered as HTML, and a null description becomes empty text.
		descriptionView.setText(Html.fromHtml((product.getDescription() != null) ? product.getDescription() : ""));
		String priceText;
		// A positive price shows the price followed by the coins string, with coin icons on both
		// sides; for example, a price of 50 gives "50 " plus that string. A zero or negative price
		// shows the free label with another icon.
		if (product.getPrice() > 0) {
			priceText = product.getPrice() + " " + getString(R.string.coins);
			buyButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_coin_white, 0, R.drawable.ic_coin_white, 0);
		} else {
			priceText = getString(R.string.get_product_free);
			buyButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_load_stick, 0, R.drawable.ic_load_stick, 0);
		}
		
		buyButton.setCompoundDrawablePadding((int)DisplayUtils.dpToPx(8, getActivity()));


		// A bought product overrides whichever label was chosen above and disables the button.
		if (product.isBought()) {
			buyButton.setEnabled(false);
			priceText = getString(R.string.bought);
		}

		buyButton.setText(priceText);
		// The full icon is preferred, with icon_s as the fallback. Only for type 4 with no full
		// icon is an AvatarTransformation applied, with arguments 125, 2dp and white.
		String url = product.getIcon() != null ? product.getIcon() : product.getIcon_s();
		RequestCreator creator = Picasso.with(getActivity()).load(url);
		if (product.getType() == 4 && product.getIcon() == null) {
			creator.transform(new AvatarTransformation(125, (int)DisplayUtils.dpToPx(2, getActivity()), Color.WHITE));
		}
		creator.into(previewImage1);

				
		previewUrls = product.getPreview();
		// Only the first preview is started here, and later ones chain from it. There are two
		// target views, so at most two previews are shown, and the spinner stays until the last
		// one is applied.
		if (previewUrls != null && previewUrls.length > 0) {
			progressBar.setVisibility(View.VISIBLE);
			loadPreview(previewUrls[0], previewImage2, previewUrls.length == 1);
		} else {
			progressBar.setVisibility(View.GONE);
		}
		
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button is disabled at once so a second tap cannot start another purchase.
				// Both request callbacks re-enable it.
				buyButton.setEnabled(false);
				buyProduct(product.getPid(), product.getName());
			}
		});		
		
		return v;
	}
	
	private void bindViews(View v) {
		descriptionView = (TextView) v.findViewById(R.id.tvDescr);
		previewImage1 =  (ImageView) v.findViewById(R.id.ivPreview);
		previewImage2 =  (ImageView) v.findViewById(R.id.ivPreviewList1);
		previewImage3 =  (ImageView) v.findViewById(R.id.ivPreviewList2);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
		buyButton = (Button) v.findViewById(R.id.btnBuy);
	}
	
	private void loadPreview(final String url, final ImageView imageView, final boolean last) {
		// An empty or null url, or a detached fragment, returns without touching the spinner.
		if (url == null || url.isEmpty() || getActivity() == null)
			return;

		// The Handler is bound to the calling thread, which is the UI thread here. Picasso's get()
		// blocks, so the download runs on a new thread and the result is posted back through this
		// Handler.
		final Handler h = new Handler();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (getActivity() != null) {
						LogUtils.log("ProductDetailFragment loadImageee " + url);
						final Bitmap bmp = Picasso.with(getActivity()).load(url).get();
						h.post(new Runnable() {

							@Override
							public void run() {
								// A width of 0 means the view has not been laid out yet. In that
								// case the bitmap is applied on the next global layout, and the
								// listener removes itself so that happens only once.
								if (imageView.getMeasuredWidth() != 0) {
									applyBitmap(imageView, bmp);
								} else {
									// wait for layout so the view has a width to scale by
									ViewTreeObserver vto = imageView.getViewTreeObserver();
									if (vto.isAlive()) {
										vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

											@SuppressLint("NewApi")
											@Override
											public void onGlobalLayout() {
												ViewTreeObserver obs = imageView.getViewTreeObserver();
												// Below API 16 only the older
												// removeGlobalOnLayoutListener name exists.
												if (Build.VERSION.SDK_INT < 16) {
													obs.removeGlobalOnLayoutListener(this);
												} else {
													obs.removeOnGlobalLayoutListener(this);
												}
												applyBitmap(imageView, bmp);
											}
										});
									}
								}
							}

							private void applyBitmap(ImageView imageView,
									Bitmap bmp) {
								// The height keeps the bitmap's aspect ratio, with the
								// multiplication done before the division. For example, a width of
								// 600 and a 400x200 bitmap give 600*200/400 = 300.
								imageView.getLayoutParams().height = imageView.getMeasuredWidth() * bmp.getHeight() / bmp.getWidth();
								imageView.setImageBitmap(bmp);
								
								// If this was not the last preview, the second URL is loaded into
								// the third image with last set to true, which ends the chain.
								if (last) {
									progressBar.setVisibility(View.GONE);
								} else {
									loadPreview(previewUrls[1], previewImage3, true);
								}
							}
						});


					}
				} catch (IOException e1) {
					// A failed download is only printed, so the chain stops here and the spinner
					// remains visible.
					e1.printStackTrace();
				}

			}
		});
		t.start();
	}

	
    protected void buyProduct(final int id, final String name) {

        // The dialog is indeterminate and cannot be cancelled, so it blocks input until a callback
        // dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.get_bought) + " " + name + "...");
        progressDialog.show();

    	ContentRepository repo = ContentRepository.getInstance(getActivity());
    	
    	ContentRequest request = new ContentRequest(id, getActivity());
        repo.execute(request, new RequestListener<Content>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                buyButton.setEnabled(true);
                progressDialog.dismiss();
                showMessage(spiceException.getLocalizedMessage());
            }

            @Override
            public void onRequestSuccess(Content result) {
                buyButton.setEnabled(true);
                progressDialog.dismiss();
                // Code 0 logs success with the product id and name and pops this screen. Code 28
                // is handled as not enough funds. Any other code is logged as an error and shown
                // in a toast. A null result only closes the dialog.
                if (result != null) {
                    switch (result.getCode()) {
                        case 0:
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("productId", String.valueOf(id));
                            map.put("productName", name);
                            FlurryAgent.logEvent("StoreScreen buyProduct SUCCESS", map);
                            LogUtils.log("ProductDetailScreen buyProduct SUCCESS1");
                            getFragmentManager().popBackStack();
                            break;
                        case 28:
                            FlurryAgent.logEvent("StoreScreen buyProduct NOT_SUFFICIENT_FUNDS");
                            showNotEnoughCoins();
                            LogUtils.log("ProductDetailScreen buyProduct NOT_SUFFICIENT_FUNDS");
                            break;
                        default:
                            FlurryAgent.onError("StoreScreen buyProduct error", "StoreScreen buyProduct error: code " + result.getCode(), "");
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), "buyProduct error: code " + result.getCode(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });



    }
	
    protected void showMessage(String message) {
    	// Both dialogs are skipped when the fragment is detached, because request callbacks can
    	// arrive after the screen is gone.
    	if (getActivity() != null) {
    		YesNoDialog ynd = new YesNoDialog(getActivity());
    		ynd.setMessage(message);
    		ynd.setHideCancel(true);
    		ynd.show();
    	}
    }
    
    private void showNotEnoughCoins() {
    	if (getActivity() != null) {
    		YesNoDialog ynd = new YesNoDialog(getActivity());
    		ynd.setMessage(getString(R.string.not_enough_coins) + "\n" + getString(R.string.feel_up));
    		ynd.setOkButton(getString(R.string.btn_refill), new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				BillingHelper.startRefill(getActivity(), new IntCallback() {
    					@Override
    					public void onValue(int value) {
    						// Only a refill result of 1 reloads the balance.
    						if (value == 1) {
    							refreshBalance();
    						}
    					}
    				});
    			}
    		});
    		ynd.show();
    	}
    }
    
    public void refreshBalance() {
    	ContentRepository repo = ContentRepository.getInstance(getActivity());


        // Failures and nonzero codes are ignored, so the subtitle keeps its old value.
        repo.loadBalance(new RequestListener<Content>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            @Override
            public void onRequestSuccess(Content result) {
                if (result != null) {
                    switch (result.getCode()) {
                        case 0:
                            showBalance(result.getBalance());
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }
    
    protected void showBalance(int balance) {
    	if (getActivity() != null) {
            // For example, a balance of 120 shows the total string, then 120, then the coins
            // string.
            toolbar.setSubtitle(getString(R.string.total) + " " + balance + " " + getString(R.string.coins));
    	}
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		// After destruction the fragment is handed to LeakCanary's RefWatcher, when the app
		// provides one, to check that it gets garbage collected.
		RefWatcher refWatcher = FlipsApp.getRefWatcher(getActivity());
        if (refWatcher != null) {
        	refWatcher.watch(this);
        }
	}
}
