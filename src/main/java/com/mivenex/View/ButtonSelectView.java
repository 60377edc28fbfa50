/*
 * Builds a grid of selectable option tiles from a TreeNode configuration and tracks which tile is
 * selected, exposing its value and message through getValue and getMsg. initView must run first.
 * It sizes the tiles from the given Rect and the node's column, row, spacing and ratio settings,
 * adds an outer and an inner RelativeLayout for each item with optional labels and a separator,
 * and picks a default selection. Two click listeners share _cur, _val, _msg and _lstImg to move
 * the highlight and record the choice: one sits on the outer layer and uses group-level
 * backgrounds, the other sits on the inner layer and uses each item's own backgrounds. When the
 * node's field is uuid, non-empty pay_<index>_ entries from the payinfo config replace labels, and
 * also replace values and messages in the default pick and in inner-layer clicks.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.core.R;

import java.util.Iterator;
import java.util.Map;

public class ButtonSelectView extends RelativeLayout {
    private Context mContext;

    /**
     * Value of the current selection, written by initView's default pick and by either click
     * listener, and returned by getValue.
     */
    String _val;
    /**
     * Message paired with _val, updated at the same points and returned by getMsg.
     */
    String _msg;
    /**
     * payinfo node of the application config, read for the pay_<index>_label, _value and _msg
     * overrides when the view's field setting is uuid.
     */
    TreeNode _cfg;
    Map<Integer,TreeNode> _map;
    Map<Integer,RelativeLayout> _lay;
    /**
     * Layout currently showing a selected background: the outer layer when group-level backgrounds
     * are used, the inner layer when the item has its own; it stays null until a default is
     * chosen.
     */
    RelativeLayout _cur;
    /**
     * Item-level normal background that MyItemOnClickListener puts back on _cur when the selection
     * moves away from it.
     */
    private TreeNode _lstImg;
    /**
     * Child nodes of the configuration's items, one per tile.
     */
    TreeNode _items;
    TreeNode _node; // 当前控件的设置节点
    Rect _rect; // 当前选择控件的摆放区域
    int _close;

    public ButtonSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public ButtonSelectView(Context context) {
        super(context);
        mContext = context;
    }

    public String getValue() {
        return _val;
    }
    public String getMsg() { return _msg;}

    private RelativeLayout _lastSel = null;

    /**
     * Lays out one tile per entry under items and returns a height; returns 0 without building
     * anything when the context or nodeCfg is null.
     */
    public int initView(TreeNode nodeCfg, Rect rect) {
        if (mContext == null) return 0;     //mContext未初始化时,非法

        _cfg = MyApplication.gsAppCfg().node("payinfo");
        if (nodeCfg == null) return 0;
        _node = nodeCfg;
        _rect = new Rect(rect);

        int rows = _node.getInt("rows");
        int cells = _node.getInt("cell");
        _close = _node.getInt("close");
        _items = _node.node("items"); // 选项设置: index,label,icons
        // Columns are capped at three; cell must be at least 1, because a zero here makes cnt /
        // cells and index % cells below throw ArithmeticException.
        if (cells > 3) cells = 3;
        // vgap is the horizontal gap, taken as hspace times the width, and hgap is the vertical
        // gap, taken as vspace times the height; only vgap has a fallback (5% of the width) when
        // it rounds below one pixel.
        int vgap = (int)(rect.width() * _node.getFloat("hspace"));
        int hgap = (int)(rect.height() * _node.getFloat("vspace"));
        if (vgap < 1) vgap = (int)(rect.width() * 0.05f); // 水平间隔
        // 根据列数计算出宽度
        float iww = 0f;
        if (cells == 1) {
            iww = rect.width();
        } else {
            // The division is done in int arithmetic before widening to float, so any remainder is
            // dropped: width 300, three columns and vgap 15 give (300 - 30) / 3 = 90.
            iww = (rect.width() - (cells - 1) * vgap) / cells;
        }
        float ihh = 0f;
        // A positive hrate ties height to width, e.g. iww 90 with hrate 0.5 gives 45; otherwise
        // the Rect's height is split across the rows in the same integer way as the width.
        if (_node.getFloat("hrate") > 0.01) { // 高/宽 比例
            ihh = iww * _node.getFloat("hrate");
        } else { // 根据行数计算出高度
            if (rows <= 1) ihh = rect.height();
            else ihh = (rect.height() - (rows - 1) * hgap) / rows;
        }
        float xx = 0f, yy = 0f; // 每个button的放置坐标

        // enumerator(-1) supplies the item keys, and each key is resolved back to its node through
        // _items.node inside the loop.
        Iterator<String> it = _items.enumerator(-1).iterator(); // 获取所有选项节点列表
        int cnt = _items.size();
        int rr = cnt / cells + ((cnt % cells > 0) ? 1 : 0);
        float mw = (cells + 1) * vgap + cells * iww; // RelativeLayout的总宽度
        float mh = (rr + 1) * hgap + rr * ihh; // RelativeLayout的总高度

        RelativeLayout.LayoutParams pbtn;
        RelativeLayout.LayoutParams pbtn1;
        RelativeLayout.LayoutParams plab;
        RelativeLayout.LayoutParams plab1;
        int index = 0;
        while(it.hasNext()) {
            TreeNode subNode = _items.node(it.next()); // 每个选项项设置参数
            RelativeLayout.LayoutParams params;

            // 创建2层: 用于绘制背景和分割线

            RelativeLayout bg = new RelativeLayout(getContext());
            RelativeLayout iv;
            iv = new RelativeLayout(getContext());
            // Tiles fill row by row: with three columns, index 4 lands in column 1 of row 1, so ix
            // = iww + vgap and iy = ihh + hgap.
            float ix = xx + (index % cells) * (iww + vgap);
            float iy = yy + (index / cells) * (ihh + hgap);
            // The FILL_PARENT sizes are overwritten just below with the computed pixel size, and
            // the margins give the tile's absolute position inside this RelativeLayout.
            pbtn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            pbtn.leftMargin = (int)ix;
            pbtn.topMargin = (int)iy;
            pbtn.width = (int)iww;
            pbtn.height = (int)ihh;
            iv.setTag(index);
            addView(bg, pbtn);
            // Group-level backgrounds make the outer layer clickable through MyOnClickListener,
            // which swaps the group's normal and selected images.
            if (!nodeCfg.get("background.normal").isEmpty()) {
                bg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), nodeCfg.node("background.normal")));
                bg.setOnClickListener(new MyOnClickListener(index, subNode));
            }

            pbtn1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            pbtn1.leftMargin = 0;
            pbtn1.topMargin = 0;
            // The inner layer is one pixel smaller than bg in each direction, so the outer layer's
            // background shows as a one-pixel line along the right and bottom edges.
            pbtn1.width = (int)(iww - 1);
            pbtn1.height = (int)(ihh - 1);
            bg.addView(iv, pbtn1);

            int trow = subNode.getInt("textrow");
            // The inner background is chosen in priority order: the item's own normal image, then
            // its layer setting, then a style background; only the first two attach
            // MyItemOnClickListener to the inner layer.
            if (!subNode.get("background.normal").isEmpty()) {
                iv.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), subNode.node("background.normal")));
                iv.setOnClickListener(new MyItemOnClickListener(index, subNode));
            } else if (!subNode.get("background.normal.layer.mode").isEmpty()) {
                iv.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), subNode.node("background.normal.layer")));
                iv.setOnClickListener(new MyItemOnClickListener(index, subNode));

            } else if (!subNode.get("style.background").isEmpty()) {
                iv.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), subNode.node("style.background")));
            }

            // Two-line tile: the first label spans 1.5/7 to 4/7 of the height and is anchored to
            // the bottom, the second spans 4/7 to 6.5/7 and is anchored to the top, so both texts
            // meet at the 4/7 line; with ihh 70 the tops are 15 and 40 and each height is 25.
            if (trow == 2) {
                TextView txt1, txt2;
                txt1 = new AutoFitTextView(getContext());
                txt2 = new AutoFitTextView(getContext());
                plab = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                plab.leftMargin = (int) (iww * 0.01);
                plab.topMargin = (int) (ihh / 7f * 1.5);
                plab.width = (int) (iww * 0.98);
                plab.height = (int) (ihh * 2.5 / 7);

                String tagLabel = _cfg.get("pay_" + index + "_0_label");
                // For the uuid field, a non-empty pay_<index>_0_label from payinfo takes
                // precedence over the item's own text.[000].label.
                if(_node.get("field").equals("uuid") && !_cfg.get("pay_" + index + "_0_label").isEmpty()) {
                    txt1.setText(_cfg.get("pay_" + index + "_0_label"));
                } else {
                    txt1.setText(subNode.get("text.[000].label"));
                }
                // Text size comes from the label box height converted to dip, scaled by 0.8 for
                // the first line and by 0.6 for the second.
                txt1.setTextSize(DensityUtil.px2dip(getContext(), plab.height) * 0.8f);
                String val = subNode.get("text.[000].style.color");
                if (!val.isEmpty()) {
                    int color = DensityUtil.getRgb(val);
                    txt1.setTextColor(color);
                } else {
                    // An empty color setting falls back to black.
                    txt1.setTextColor(DensityUtil.getRgb("000000"));
                }
                val = subNode.get("text.[000].style.font");
                if (!val.isEmpty()) {
                    Typeface fc = FontUtil.getFont(getContext(), val);
                    // A font name that FontUtil cannot resolve to a Typeface leaves the default
                    // typeface in place.
                    if (fc != null) txt1.setTypeface(fc);
                }
                val = subNode.get("text.[000].style.align");
                if (!val.isEmpty()) {
                    if (val.equals("left")) {
                        txt1.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                        // Left alignment also shifts the box right by 10% of its width without
                        // narrowing it.
                        plab.leftMargin = (int) (plab.leftMargin + plab.width * 0.1);
                    } else if (val.equals("right")) {
                        txt1.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                    } else {
                        txt1.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    }
                } else {
                    txt1.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                }
                iv.addView(txt1, plab);

                plab1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                plab1.leftMargin = (int) (iww * 0.01);
                plab1.topMargin = (int) (ihh * 4 / 7);
                plab1.width = (int) (iww * 0.98);
                plab1.height = (int) (ihh * 2.5 / 7);
                // The second line uses the pay_<index>_1_label override in the same way.
                if(_node.get("field").equals("uuid") && !_cfg.get("pay_" + index + "_1_label").isEmpty()) {
                    txt2.setText(_cfg.get("pay_" + index + "_1_label"));
                } else {
                    txt2.setText(subNode.get("text.[001].label"));
                }
                txt2.setTextSize(DensityUtil.px2dip(getContext(), plab1.height) * 0.6f);
                val = subNode.get("text.[001].style.color");
                if (!val.isEmpty()) {
                    int color = DensityUtil.getRgb(val);
                    txt2.setTextColor(color);
                } else {
                    txt2.setTextColor(DensityUtil.getRgb("000000"));
                }
                val = subNode.get("text.[001].style.font");
                if (!val.isEmpty()) {
                    Typeface fc = FontUtil.getFont(getContext(), val);
                    if (fc != null) txt2.setTypeface(fc);
                }
                val = subNode.get("text.[001].style.align");
                if (!val.isEmpty()) {
                    if (val.equals("left")) {
                        txt2.setGravity(Gravity.TOP | Gravity.LEFT);
                        plab1.leftMargin = (int) (plab1.leftMargin + plab1.width * 0.1);
                    } else if (val.equals("right")) {
                        txt2.setGravity(Gravity.TOP | Gravity.RIGHT);
                    } else {
                        txt2.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    }
                } else {
                    txt2.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                }
                iv.addView(txt2, plab1);
            } else if (trow == 1) {
                TextView txt1;
                txt1 = new AutoFitTextView(getContext());
                plab = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                plab.leftMargin = (int) (iww * 0.01);
                plab.topMargin = (int) (ihh * 2 / 7);
                plab.width = (int) (iww * 0.98);
                plab.height = (int) (ihh * 0.5);
                if(_node.get("field").equals("uuid") && !_cfg.get("pay_" + index + "_0_label").isEmpty()) {
                    txt1.setText(_cfg.get("pay_" + index + "_0_label"));
                } else {
                    txt1.setText(subNode.get("text.[000].label"));
                }
                txt1.setTextSize(DensityUtil.px2dip(getContext(), plab.height) * 0.6f);
                String val = subNode.get("text.[000].style.color");
                if (!val.isEmpty()) {
                    int color = DensityUtil.getRgb(val);
                    txt1.setTextColor(color);
                } else {
                    txt1.setTextColor(DensityUtil.getRgb("000000"));
                }
                val = subNode.get("text.[000].style.font");
                if (!val.isEmpty()) {
                    Typeface fc = FontUtil.getFont(getContext(), val);
                    if (fc != null) txt1.setTypeface(fc);
                }
                val = subNode.get("text.[000].style.align");
                if (!val.isEmpty()) {
                    if (val.equals("left")) {
                        txt1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        plab.leftMargin = (int) (plab.leftMargin + plab.width * 0.1);
                    } else if (val.equals("right")) {
                        txt1.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    } else {
                        txt1.setGravity(Gravity.CENTER);
                    }
                } else {
                    txt1.setGravity(Gravity.CENTER);
                }

                // The separator is drawn only when separator.enable is exactly "1"; it is a
                // one-pixel View on the last pixel row of the inner layer, colored by
                // separator.color or else by the devide_line color resource.
                if(subNode.get("separator.enable").compareTo("1") == 0){
                    View _line;
                    _line = new View(this.getContext());
                    String ss = subNode.get("separator.color");
                    if(!ss.isEmpty()) {
                        _line.setBackgroundColor(DensityUtil.getRgb(ss));
                    } else {
                        _line.setBackgroundColor(this.getResources().getColor(R.color.devide_line));
                    }
                    RelativeLayout.LayoutParams pline = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    pline.leftMargin = pbtn1.leftMargin;
                    pline.topMargin = pbtn1.height - 1;
                    pline.width = pbtn1.width;
                    pline.height = 1;
                    iv.addView(_line, pline);
                }
                // The label is added after the separator, so it is drawn above it where the two
                // overlap.
                iv.addView(txt1, plab);
                // 使用TextView绘制按钮标签
                if (!subNode.get("label.label").isEmpty()) {

                    // The caption is added to this view rather than to the tile, at the tile's
                    // column offset ix and a fixed top of 1.05 tile heights, which is just below
                    // the first row whatever row the item is in; its height is label.height in
                    // dip.
                    plab1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    plab1.leftMargin = (int) (ix + iww * 0.01);
                    plab1.topMargin = (int) (ihh * 1.05);
                    plab1.width = (int) (iww * 0.98);
                    plab1.height = DensityUtil.dip2px(getContext(), subNode.getInt("label.height"));
                    txt1 = new TextView(getContext());
                    txt1.setText(subNode.get("label.label"));
                    txt1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
                    val = subNode.get("label.style.color");
                    if (!val.isEmpty()) {
                        int color = DensityUtil.getRgb(val);
                        txt1.setTextColor(color);
                    } else {
                        txt1.setTextColor(DensityUtil.getRgb("000000"));
                    }
                    val = subNode.get("label.style.font");
                    if (!val.isEmpty()) {
                        Typeface fc = FontUtil.getFont(getContext(), val);
                        if (fc != null) txt1.setTypeface(fc);
                    }
                    val = subNode.get("label.style.align");
                    if (!val.isEmpty()) {
                        if (val.equals("left")) {
                            txt1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                            plab1.leftMargin = (int) (plab1.leftMargin + plab1.width * 0.1);
                        } else if (val.equals("right")) {
                            txt1.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        } else {
                            txt1.setGravity(Gravity.CENTER);
                        }
                    } else {
                        txt1.setGravity(Gravity.CENTER);
                    }
                    addView(txt1, plab1);
                }
            }
            // Default selection: while _cur is still null, each item writes _val and _msg, so the
            // first item that sets _cur below becomes the default and later items leave the values
            // alone; if no item sets it, the last item's value and message remain.
            if (_cur == null) {
                if(_node.get("field").equals("uuid") && !_cfg.get("pay_" + index + "_value").isEmpty()) {
                    _val = _cfg.get("pay_" + index + "_value");
                } else {
                    _val = subNode.get("value");
                }

                if(_node.get("field").equals("uuid") && !_cfg.get("pay_" + index + "_msg").isEmpty()) {
                    _msg = _cfg.get("pay_" + index + "_msg");
                } else {
                    _msg = subNode.get("msg");
                }

                // With group backgrounds, the default item's outer layer shows the group's
                // selected image, or the layer image when only a layer mode is set.
                if (!nodeCfg.get("background.normal").isEmpty()) {
                    _cur = bg;
                    bg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), nodeCfg.node("background.selected")));
                } else if (!nodeCfg.get("background.normal.layer.mode").isEmpty()) {
                    _cur = bg;
                    bg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), nodeCfg.node("background.normal.layer")));
                }
                // An item-level normal background overrides that choice: the inner layer becomes
                // _cur and gets the item's selected image, and its normal image is kept in _lstImg
                // for the later restore.
                if(subNode.has("background.normal")) {
                    _cur = iv;
                    _lstImg = subNode.node("background.normal");
                    iv.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), subNode.node("background.selected")));
                }
            }
            index++;
        }
        // yy is never advanced, so the result is one tile height plus one, e.g. 46 for ihh 45,
        // whatever the row count.
        return (int)(yy + ihh + 1);
    }

    /**
     * Inner-layer listener: records the value and message using the same uuid overrides as the
     * default pick, and highlights the clicked layout.
     */
    class MyItemOnClickListener implements View.OnClickListener {
        TreeNode node;
        int index;

        MyItemOnClickListener(int i, TreeNode m) {
            node = m;
            index = i;
        }
        public void onClick(View arg) {
            // The previous selection is restored before _cur is replaced, because after the swap
            // the old layout can no longer be reached.
            if (_cur != null) {
                _cur.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), _lstImg));
            }
            if(_node.get("field").equals("uuid") && !_cfg.get("pay_" + index + "_value").isEmpty()) {
                _val = _cfg.get("pay_" + index + "_value");
            } else {
                _val = node.get("value"); // 保存选择的值
            }

            if(_node.get("field").equals("uuid") && !_cfg.get("pay_" + index + "_msg").isEmpty()) {
                _msg = _cfg.get("pay_" + index + "_msg");
            } else {
                _msg = node.get("msg");
            }

            // The clicked view is the inner layer this listener was attached to, hence the cast to
            // RelativeLayout.
            _cur = (RelativeLayout)arg;
            _cur.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), node.node("background.selected")));

            // Saved last so the next click can return this tile to its normal look.
            _lstImg = node.node("background.normal");
        };
    }

    /**
     * Outer-layer listener: uses the group's background.normal and background.selected images for
     * both the restore and the highlight, and takes the value and message straight from the item
     * node without the payinfo overrides.
     */
    class MyOnClickListener implements View.OnClickListener {
        TreeNode node;
        int index;

        MyOnClickListener(int i, TreeNode m) {
            node = m;
            index = i;
        }
        public void onClick(View arg) {
            if (_cur != null) {
                // Because _cur is shared with the inner-layer listener, a previously selected
                // inner layer is also reset with the group's normal image here.
                _cur.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), _node.node("background.normal")));
            }
            _val = node.get("value"); // 保存选择的值
            _msg = node.get("msg");
            _cur = (RelativeLayout)arg;
            _cur.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), _node.node("background.selected")));
        };
    }
}
