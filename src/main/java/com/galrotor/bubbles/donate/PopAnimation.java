package com.galrotor.bubbles.donate;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

/**
 * The pop image of a popped bubble, drawn at its place through the pop animation.
 */
final class PopAnimation {

	private Drawable drawable;
	private Animation animation;
	private float x;
	private float y;
	private Transformation transformation = new Transformation();

	PopAnimation(Drawable drawable, Animation animation, float x, float y) {
		this.drawable = drawable;
		this.animation = animation;
		this.x = x;
		this.y = y;
	}

	final void draw(Canvas canvas) {
		long now = AnimationUtils.currentAnimationTimeMillis();
		if (!animation.hasStarted()) {
			animation.setStartTime(now);
		}
		animation.getTransformation(now, transformation);
		canvas.save();
		canvas.translate(x, y);
		canvas.concat(transformation.getMatrix());
		drawable.draw(canvas);
		canvas.restore();
	}

	final boolean isFinished() {
		return animation.hasEnded();
	}
}
