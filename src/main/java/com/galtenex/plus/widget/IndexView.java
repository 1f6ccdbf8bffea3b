/*
 * Draws a 3×3 grid of pattern dots and highlights the dots named by a digit string, joining them
 * with lines in the order the digits appear. setPassword parses each digit into selectIndex and
 * updates the status of any points that already exist. onDraw builds the nine points on its first
 * call, because the view size is known only then, and marks the ones already in selectIndex. The
 * larger lit bitmap is drawn shifted by padding so it centers over the unlit dot's position, and
 * the connecting lines run between dot centers.
 */
package com.galtenex.plus.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.galtenex.plus.R;
import com.galtenex.plus.utils.ImageUtils;
import com.galtenex.plus.utils.LogUtils;

import java.util.ArrayList;

import app.strings.NativeHelper;

/**
 * 9宫格页面View
 */
public class IndexView extends View {

    public static final String TAG=IndexView.class.getSimpleName();
    Bitmap bitmap_on;//点亮
    Bitmap bitmap_off;//未点亮
    Paint paint;
    Matrix matrix;
    Context context;

    private ArrayList<Point> pointList;
    private ArrayList<Integer> selectIndex;

    public IndexView(Context context) {
        super(context);
        init(context);
    }

    public IndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IndexView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * 初始化view
     */
    private void init(Context context) {
    	LogUtils.loge(TAG, "[IndexView.init]");
        this.context=context;
        paint = new Paint();
        matrix=new Matrix();
        paint.setColor(0xff000000);
        paint.setAntiAlias(true);
        bitmap_off = BitmapFactory.decodeResource(context.getResources(), R.drawable.patternindicator_grid_normal);
        // The lit bitmap is made 39% wider than the unlit one; with a 100 px unlit width, d = 100
        // + 3900/100 = 139.
        int d=bitmap_off.getWidth()+bitmap_off.getWidth()*39/100;
        bitmap_on = getBitmap(context, R.drawable.indicator_code_lock_point_area_green_holo,d,d);
        pointList=new ArrayList<Point>();
        selectIndex=new ArrayList<Integer>();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	LogUtils.loge(TAG, "[IndexView.onMeasure]");
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	LogUtils.loge(TAG, "[IndexView.onLayout]");
        super.onLayout(changed, left, top, right, bottom);
    }

    private boolean isFirstCome=true;
    @Override
    protected void onDraw(Canvas canvas) {
    	LogUtils.loge(TAG, "[IndexView.onDraw]");
        super.onDraw(canvas);
        // Points are created on the first draw because getWidth and getHeight are set only after
        // layout. Any setPassword call made earlier has filled selectIndex but found no points to
        // update.
        if(isFirstCome){
            initPoint();
            isFirstCome=false;
        }
        // This is half the size difference between the two bitmaps. With widths of 139 and 100 it
        // is 19, so a lit bitmap drawn 19 px up and left shares its center with the unlit one.
        int padding=(bitmap_on.getWidth()-bitmap_off.getWidth())/2;
        int size=selectIndex.size();
        // Joins consecutive selected indices in the order they were entered; with fewer than two
        // selections no line is drawn.
        for(int i=0;i<size-1;i++){
            int startIndex=selectIndex.get(i);
            int endIndex=selectIndex.get(i+1);
            Point startPoint=pointList.get(startIndex);
            Point endPoint=pointList.get(endIndex);
            // After the extra -padding applied in drawLine, both ends sit at X + center - padding,
            // which is about half the unlit width, so each line meets the dot's center.
            float startX=startPoint.X+getCenter();
            float startY=startPoint.Y+getCenter()-padding;
            float endX=endPoint.X+getCenter()-padding;
            float endY=endPoint.Y+getCenter()-padding;
            // The stroke is 1.5 dp; at density 2 this gives (int)3.5 = 3 px.
            paint.setStrokeWidth(dip2px(getContext(), 1.5f));
            canvas.drawLine(startX-padding, startY, endX, endY, paint);
        }
        for (int i = 0; i < pointList.size(); i++) {
            Point p = pointList.get(i);
            if(p.status==Point.STATUS_ON){
                canvas.drawBitmap(bitmap_on, p.X-padding, p.Y-padding, paint);
            }else{
                canvas.drawBitmap(bitmap_off, p.X, p.Y, paint);
            }
        }
    }
    /**
     * 创建九个点初始位置
     */
    private void initPoint() {
    	LogUtils.loge(TAG, "[IndexView.initPoint]");
        int width = this.getWidth();
        int height = this.getHeight();
        int index = 0;
        for (int i = 0; i < 9; i++) {
            Point p = new Point();
            int col=i%3+1;
            // Columns and rows fall at 1, 2 and 3 times a quarter of the size less a quarter of
            // the lit bitmap; a width of 400 and a lit width of 80 give X = 80, 160, 240.
            p.X = col*(width/4f-bitmap_on.getWidth()/4f);//x轴坐标
            int row=i/3+1;
            p.Y = row*(height/4f-bitmap_on.getHeight()/4f);//Y轴坐标
            // The index equals i, running 0 to 8 in row-major order, and it is matched against the
            // digits from setPassword.
            p.index=index++;
            // Applies selections that setPassword made before the first draw.
            if(selectIndex.contains(p.index)) p.status=Point.STATUS_ON;
            pointList.add(p);
        }
    }
    /**
     * 序列化资源文件为图片
     */
    public Bitmap getBitmap(Context context, int drawableId,int w,int h) {
    	LogUtils.loge(TAG, "[IndexView.getBitmap]");
        Bitmap bmp = null;
        try {
            bmp= ImageUtils.decodeScaleBitmapFromInputStresam(context, drawableId, w, h);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return bmp;
    }

    static class Point {
        public static final int STATUS_ON=0;
        public static final int STATUS_OFF=-1;
        public float X;
        public float Y;
        public int status=STATUS_OFF;
        public int index;

        @Override
        public String toString() {
        	LogUtils.loge(NativeHelper.getString(418), "[IndexView.toString]");
            return "X:" + X + "  Y:" + Y;
        }
    }

    /**
     * Each character must be a decimal digit, or Integer.parseInt throws. Digits 0–8 map to points
     * in row-major order, and repeated digits are kept, so the line path can return to a point. A
     * null or empty string turns every point off. postInvalidate lets this be called from a non-UI
     * thread.
     */
    public void setPassword(String password){
    	LogUtils.loge(TAG, "[IndexView.setPassword]");
        selectIndex.clear();
        if(!TextUtils.isEmpty(password)){
            char[] cs=password.toCharArray();
            for(char c:cs){
                int cc=Integer.parseInt(""+c);
                selectIndex.add(cc);
            }
            for(Point point:pointList){
                if(selectIndex.contains(point.index)){
                    point.status=Point.STATUS_ON;
                }else{
                    point.status=Point.STATUS_OFF;
                }
            }
        }else{
            for(Point point:pointList){
                point.status=Point.STATUS_OFF;
            }
        }
        postInvalidate();
    }

    private int getCenter(){
    	LogUtils.loge(TAG, "[IndexView.getCenter]");
        return bitmap_on.getWidth()/2;
    }

    /** 
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
     */  
    private  int dip2px(Context context, float dpValue) {
    	LogUtils.loge(NativeHelper.getString(1969), "[IndexView.dip2px]");
        // Rounds half up: 1.5 dp at density 3 gives 4.5 + 0.5 = 5 px.
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (dpValue * scale + 0.5f);  
    }
}
