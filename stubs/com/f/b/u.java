// Stand-in for the obfuscated image loader com.f.b.u: hands each request on to Picasso 2.5.2.
package com.f.b;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class u {
    private final Picasso picasso;
    private RequestCreator request;

    private u(Picasso picasso) {
        this.picasso = picasso;
    }

    public static u a(Context context) {
        return new u(Picasso.with(context));
    }

    public u a(String url) {
        request = picasso.load(url);
        return this;
    }

    public u a(Drawable placeholder) {
        request.placeholder(placeholder);
        return this;
    }

    public void a(ImageView target) {
        request.into(target);
    }
}
