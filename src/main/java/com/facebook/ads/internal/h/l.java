/*
 * Hosts a full-screen child view with autoplay and a remaining-time label anchored bottom-right,
 * and wires the child's event bus to four handlers. Those handlers forward events to the listener
 * and, once a(Context) has built f, pass the current position to f. The label starts hidden, is
 * shown by one event type and is refreshed by another. A callback from d reports the impression
 * URI and notifies the listener once per instance, and window visibility changes call d.a() or
 * d.b().
 */
package com.facebook.ads.internal.h;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.ads.internal.e.c;
import com.facebook.ads.internal.h.c.a.b;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class l extends FrameLayout {

	private n e;
	private c<com.facebook.ads.internal.h.c.a.a_2> l_3;
	private com.facebook.ads.internal.i.a_2 d;
	private com.facebook.ads.internal.e.c<b> m;
	private c<com.facebook.ads.internal.h.c.a.d> n;
	private c<com.facebook.ads.internal.h.c.a.c> o;

	/**
	 * Stays null until a(Context) is called, so every handler checks it before use.
	 */
	private com.facebook.ads.internal.util.o f;


	// last remaining-time value, in whole seconds, written to the label
	private long a = 0;
	// remaining-time label
	private o h;

	/**
	 * Wall-clock time of the first impression callback, in milliseconds.
	 */
	private long b = 0;
	/**
	 * Set on the first impression callback so later callbacks neither report the URI again nor
	 * call the listener again.
	 */
	private boolean c = false;
	private String k;
	private String i, j;
	private a_2 g_3;

	public l(Context context, a_2 listener) {
		super(context);
		this.g_3 = listener;
		b(context);
	}

	// Callbacks for player events; c() is called once, on the first impression.
	public interface a_2 {
		public void a();
		public void b();
		public void c();
	}

	/**
	 * Minutes are not wrapped at 60. For example, 125000 ms gives 2 min and 5 s ("02:05"), and
	 * 3725000 ms gives "62:05". Zero or negative input returns "00:00".
	 */
	private String a(long millis) {
		if (millis <= 0) {
			return "00:00";
		}

		long min = TimeUnit.MILLISECONDS.toMinutes(millis);
		// Taking the remainder modulo one minute first keeps seconds in 0..59.
		long sec = TimeUnit.MILLISECONDS.toSeconds(millis%(60 * 1000));
		return String.format("%02d:%02d", min, sec);
	}


	private void b(Context context) {
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		params.gravity = Gravity.CENTER;
		e = new n(context);
		e.g();
		e.setAutoplay(true);
		e.setIsFullScreen(true);
		e.setLayoutParams(params);

		l_3 = new c<com.facebook.ads.internal.h.c.a.a_2>() {

			@Override
			public Class<com.facebook.ads.internal.h.c.a.a_2> a() {
				return com.facebook.ads.internal.h.c.a.a_2.class;
			}

			public void a(com.facebook.ads.internal.h.c.a.a_2 event) {
				if (l.this.g_3!=null) {
					l.this.g_3.a();
				}
				if (l.this.f != null) {
					l.this.f.b(l.this.e.getCurrentPosition());
				}

			}

			@Override
			public void b(com.facebook.ads.internal.e.a_2 event) {
				a((com.facebook.ads.internal.h.c.a.a_2) event);
			}
		};

		m = new c<b>() {

			@Override
			public Class<b> a() {
				return b.class;
			}

			public void a(b event) {
				if (l.this.g_3!=null) {
					l.this.g_3.b();
				}
			}

			@Override
			public void b(com.facebook.ads.internal.e.a_2 event) {
				a((b)event);
			}
		};

		n = new c<com.facebook.ads.internal.h.c.a.d>() {

			@Override
			public Class<com.facebook.ads.internal.h.c.a.d> a() {
				return com.facebook.ads.internal.h.c.a.d.class;
			}

			public void a(com.facebook.ads.internal.h.c.a.d event) {

				// No label or tracker update happens while the state is PREPARING.
				if (l.this.e.getState() != com.facebook.ads.internal.h.c.c.g.PREPARING) {
					long timeLeft = l.this.e.getDuration() - l.this.e.getCurrentPosition();
					long secondsLeft = timeLeft/1000;

					// The label changes only when the whole-second count changes. For example,
					// 4999 ms left gives 4 s and "00:04"; later ticks with 4000..4999 ms left
					// leave it unchanged.
					if (secondsLeft != l.this.a) {
						l.this.a = secondsLeft;
						if (l.this.h!=null) {
							l.this.h.setText(l.this.a(timeLeft));
						}
					}
					if (l.this.f != null) {
						l.this.f.a(l.this.e.getCurrentPosition());
					}
				}


			}

			@Override
			public void b(com.facebook.ads.internal.e.a_2 event) {
				a((com.facebook.ads.internal.h.c.a.d) event);
			}
		};

		o = new c<com.facebook.ads.internal.h.c.a.c>() {

			@Override
			public Class<com.facebook.ads.internal.h.c.a.c> a() {
				return com.facebook.ads.internal.h.c.a.c.class;
			}

			public void a(com.facebook.ads.internal.h.c.a.c event) {
				// h is never null here because g() runs in the constructor.
				if (l.this.h.getVisibility() == View.GONE) {
					l.this.h.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void b(com.facebook.ads.internal.e.a_2 event) {
				a((com.facebook.ads.internal.h.c.a.c)event);
			}
		};

		e.getEventBus().a(l_3);
		e.getEventBus().a(m);
		e.getEventBus().a(o);
		e.getEventBus().a(n);

		addView(e);

		setBackgroundColor(Color.BLACK);

		d = new com.facebook.ads.internal.i.a_2(this, 1, new com.facebook.ads.internal.i.a_2.a_3() {

			@Override
			public void a() {
				if (!l.this.c) {
					l.this.b = System.currentTimeMillis();
					l.this.c = true;
					HashMap<String, String> extraData = new HashMap<String, String>();
		            // The extra-data map is empty, so only the impression URI is passed to r.
		            new com.facebook.ads.internal.util.r(extraData).execute(getImpressionReportURI());
					if (l.this.g_3!=null) {
						l.this.g_3.c();
					}
				}
			}
		});

		// Receives 250 once, after d is created with this view and 1.
		d.a(250);

		g();
	}

	private void g() {
		// The null guard means repeated calls add the label only once.
		if (h == null) {
			h = new o(getContext());
			h.setBackgroundColor(Color.BLACK);
			h.setTextColor(Color.WHITE);
			h.setPadding(10, 10, 10, 10);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			params.setMargins(0, 0, 20, 20);
			addView(h, params);
			// It stays hidden until the first c.a.c event reaches handler o.
			h.setVisibility(View.GONE);
		}
	}

	public void a() {
		e.e();
	}

	public void a(Context context) {
		// f receives the current values of j and i, so both setters must run before this call.
		// Setting them later changes only the fields, not f.
		f = new com.facebook.ads.internal.util.o(context, e, j, i);

	}

	public void b() {
		// Unlike a() and f(), this passes 0 to e.a before calling e.e().
		e.a(0);
		e.e();
	}

	public void c() {
		e.d();
	}

	public boolean d() {
		return e.getState() == com.facebook.ads.internal.h.c.c.g.PAUSED;
	}

	public void e() {
		e.f();
	}

	public void f() {
		e.e();
	}

	public int getCurrentPosition(){
		return e.getCurrentPosition();
	}

	public String getImpressionReportURI() {
		return this.k;
	}

	public String getVideoPlayReportURI() {
		return this.i;
	};

	public String getVideoTimeReportURI() {
		return this.j;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Only VISIBLE and GONE are handled; INVISIBLE leaves d as it is.
		if (visibility == View.VISIBLE) {
			if (d!=null) {
				d.a();
	        }
        } else if (visibility == View.GONE) {
        	if (d!=null) {
        		d.b();
        	}
        }
	}

	public void setImpressionReportURI(String uri){
		this.k = uri;
	}

	public void setVideoPlayReportURI(String uri) {
		this.i = uri;
	}

	public void setVideoTimeReportURI(String uri) {
		this.j = uri;
	}

	public void setVideoURI(Uri uri) {
		// A null URI is ignored, leaving the previously set source in place.
		if (uri!=null)
		e.setVideoURI(uri);
	}

}
