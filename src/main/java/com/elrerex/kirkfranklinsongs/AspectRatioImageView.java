package com.elrerex.kirkfranklinsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Keeps the drawable's aspect ratio while measuring, using fit flags, ratios and an optional
 * ancestor id read from layout attributes.
 */
public class AspectRatioImageView extends ImageView
{
  private final double heightRatio;
  private final double widthRatio;
  private final int ratioViewId;
  private final boolean fitWidth;
  private final boolean fitHeight;

  public AspectRatioImageView( final Context context, final AttributeSet attrs )
  {
    this( context, attrs, 0 );
  }

  public AspectRatioImageView( final Context context, final AttributeSet attrs, final int defStyle )
  {
    super( context, attrs, defStyle );

    final TypedArray styledAttrs = context.obtainStyledAttributes( attrs,
      R.styleable.AspectRatioImageView, defStyle, 0 );
    // the fit attribute holds flags: bit 1 fits width, bit 2 fits height
    this.fitWidth = ( styledAttrs.getInt( R.styleable.AspectRatioImageView_fit, 0 )
      & ( 1 << 0 ) ) == ( 1 << 0 );
    this.fitHeight = ( styledAttrs.getInt( R.styleable.AspectRatioImageView_fit, 0 )
      & ( 1 << 1 ) ) == ( 1 << 1 );
    // -1 means no ratio view; the ancestor search and clamping below are then skipped.
    this.ratioViewId = styledAttrs.getResourceId( R.styleable.AspectRatioImageView_ratioView, -1 );
    // Both ratios default to 1, and with both at 1 the ancestor is never searched, so no clamping
    // happens.
    this.widthRatio = styledAttrs.getFloat( R.styleable.AspectRatioImageView_widthRatio, 1 );
    this.heightRatio = styledAttrs.getFloat( R.styleable.AspectRatioImageView_heightRatio, 1 );
    styledAttrs.recycle();
  }

  /**
   * Sizes the image to keep the drawable's aspect ratio, optionally limiting
   * the available space to a scaled size of an ancestor ratio view.
   */
  @Override
  protected void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec )
  {
    final int widthMode = MeasureSpec.getMode( widthMeasureSpec );
    final int heightMode = MeasureSpec.getMode( heightMeasureSpec );
    final int widthSpecSize = MeasureSpec.getSize( widthMeasureSpec );
    final int heightSpecSize = MeasureSpec.getSize( heightMeasureSpec );

    final int hPadding = this.getPaddingLeft() + this.getPaddingRight();
    final int vPadding = this.getPaddingTop() + this.getPaddingBottom();
    // Padding is removed first so the ratios scale content size only, and it is added back when
    // the exact specs are built.
    double width = (double)( MeasureSpec.getSize( widthMeasureSpec ) - hPadding );
    double height = (double)( MeasureSpec.getSize( heightMeasureSpec ) - vPadding );

    // find width and height sizes of ancestor ratioView, scaled by the ratios
    double rViewWidth = -1d;
    double rViewHeight = -1d;
    if ( this.ratioViewId != -1 )
    {
      if ( this.widthRatio != 1d || this.heightRatio != 1d )
      {
        // break on current ratioView
        for ( View currView = (View)this.getParent();
          currView != null;
          currView = currView.getParent() instanceof View ? (View)currView.getParent() : null )
        {
          if ( currView.getId() == this.ratioViewId )
          {
            final ViewGroup.LayoutParams layoutParams = currView.getLayoutParams();
            if ( layoutParams != null )
            {
              // if layout size is set on ratioView, we can use that directly
              rViewWidth = ( layoutParams.width > 0 ?
                ( layoutParams.width * this.widthRatio ) : ( currView.getMeasuredWidth() * this.widthRatio ) ) - hPadding;
              rViewHeight = ( layoutParams.height > 0 ?
                ( layoutParams.height * this.heightRatio ) : ( currView.getMeasuredHeight() * this.heightRatio ) ) - vPadding;
            }
            // Only the nearest ancestor with the id is used, even if it has no layout params.
            break;
          }
        }
      }

      // check if measured or specified dimensions are larger than ratioView
      if ( rViewWidth > 0d && width > rViewWidth )
      {
        width = rViewWidth;
      }
      if ( rViewHeight > 0d && height > rViewHeight )
      {
        height = rViewHeight;
      }
    }

    Drawable drawable = this.getDrawable();
    if ( drawable != null )
    {
      if ( this.fitWidth && this.fitHeight )
      {
        double iwidth = (double)drawable.getIntrinsicWidth();
        double iheight = (double)drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size, such as plain colours, report -1, so no ratio can
        // be derived.
        if ( iwidth <= 0d || iheight <= 0d ) super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        else
        {
          // use factors to compute scale relative to image size (e.g., 4.0 is 400%); an
          // unspecified side sets no limit, and with both unspecified the image keeps its size
          final double ratioWidth = widthMode != MeasureSpec.UNSPECIFIED ? Math.abs( width / iwidth )
            : heightMode != MeasureSpec.UNSPECIFIED ? Math.abs( height / iheight ) : 1d;
          final double ratioHeight = heightMode != MeasureSpec.UNSPECIFIED ? Math.abs( height / iheight ) : ratioWidth;

          // The smaller factor makes the image fit inside both limits. Example: 300x200 space with
          // a 100x100 image gives min(3, 2) = 2, so 200x200.
          final double aspectRatio = Math.min( ratioWidth, ratioHeight );
          // multiply by aspectRatio to get actual dimensions
          width = aspectRatio * iwidth;
          height = aspectRatio * iheight;

          // Adding 0.5 before the int cast rounds to the nearest pixel.
          super.onMeasure(
            MeasureSpec.makeMeasureSpec( (int)(width + 0.5d) + hPadding, MeasureSpec.EXACTLY ),
            MeasureSpec.makeMeasureSpec( (int)(height + 0.5d) + vPadding, MeasureSpec.EXACTLY )
          );
        }
      }
      else if ( this.fitWidth )
      {
        double iwidth = (double)drawable.getIntrinsicWidth();
        if ( iwidth <= 0d || widthMode == MeasureSpec.UNSPECIFIED ) super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        else
        {
          final double iheight = (double)drawable.getIntrinsicHeight();
          // scale the intrinsic height by the available width, which a ratio view may have narrowed
          final double desiredHeight = iheight * width / iwidth;
          super.onMeasure( width < widthSpecSize - hPadding ?
            MeasureSpec.makeMeasureSpec( (int)(width + 0.5d) + hPadding, MeasureSpec.EXACTLY ) : widthMeasureSpec,
            MeasureSpec.makeMeasureSpec( (int)(desiredHeight + 0.5d) + vPadding, MeasureSpec.EXACTLY ) );
        }
      }
      else if ( this.fitHeight )
      {
        double iheight = (double)drawable.getIntrinsicHeight();
        if ( iheight <= 0d || heightMode == MeasureSpec.UNSPECIFIED ) super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        else
        {
          final double iwidth = (double)drawable.getIntrinsicWidth();
          // scale the intrinsic width by the available height, which a ratio view may have lowered
          final double desiredWidth = iwidth * height / iheight;
          super.onMeasure(
            MeasureSpec.makeMeasureSpec( (int)(desiredWidth + 0.5d) + hPadding, MeasureSpec.EXACTLY ),
            height < heightSpecSize - vPadding ?
              MeasureSpec.makeMeasureSpec( (int)(height + 0.5d) + vPadding, MeasureSpec.EXACTLY ) : heightMeasureSpec );
        }
      }
      else
      {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
      }
    }
    else super.onMeasure( widthMeasureSpec, heightMeasureSpec );
  }
}
