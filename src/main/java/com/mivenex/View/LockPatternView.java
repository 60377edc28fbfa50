package com.mivenex.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 unlock pattern grid. The finger links cells; the listener hears the start, each added cell,
 * the finished pattern when the finger is lifted, and clearing. The grid is a square centred in
 * the view.
 */
public class LockPatternView extends View {

	/**
	 * One grid cell, by row and column (0..2).
	 */
	public static class Cell {
		int row;
		int column;

		Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}
	}

	/**
	 * Correct draws the path in the normal colour, Wrong in red.
	 */
	public enum DisplayMode {
		Correct, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private static final int COLOR_CIRCLE = Color.LTGRAY;
	private static final int COLOR_PATH = 0xff33ccff;
	private static final int COLOR_WRONG = Color.RED;

	private OnPatternListener _listener;
	private ArrayList<Cell> _pattern = new ArrayList<Cell>(9);
	private boolean[][] _drawn = new boolean[3][3];
	private DisplayMode _mode = DisplayMode.Correct;
	/** True while the finger is down and drawing. */
	private boolean _drawing = false;
	private float _inX;
	private float _inY;
	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LockPatternView(Context context) {
		super(context);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		_listener = listener;
	}

	public void setDisplayMode(DisplayMode mode) {
		_mode = mode;
		invalidate();
	}

	/**
	 * Empties the grid, back in the normal colour, and tells the listener.
	 */
	public void clearPattern() {
		_pattern.clear();
		_drawn = new boolean[3][3];
		_mode = DisplayMode.Correct;
		_drawing = false;
		invalidate();
		if (_listener != null)
			_listener.onPatternCleared();
	}

	/** Side of one cell: a third of the centred square. */
	private float cellSize() {
		return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	private float centerX(int column) {
		float side = cellSize() * 3;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - side) / 2;
		return left + cellSize() * column + cellSize() / 2;
	}

	private float centerY(int row) {
		float side = cellSize() * 3;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - side) / 2;
		return top + cellSize() * row + cellSize() / 2;
	}

	/** The dot radius; a touch within twice this of a centre hits the cell. */
	private float radius() {
		return cellSize() / 6;
	}

	/**
	 * The cell under the point, or null when the point is not on a cell or the cell is taken.
	 */
	private Cell hitCell(float x, float y) {
		float hit = radius() * 2;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				if (!_drawn[row][column]
						&& Math.abs(x - centerX(column)) <= hit && Math.abs(y - centerY(row)) <= hit)
					return new Cell(row, column);
			}
		}
		return null;
	}

	private void addCell(Cell cell) {
		_drawn[cell.row][cell.column] = true;
		_pattern.add(cell);
		if (_listener != null)
			_listener.onPatternCellAdded(new ArrayList<Cell>(_pattern));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		Cell cell;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A new drawing replaces whatever is shown, including a wrong one.
				_pattern.clear();
				_drawn = new boolean[3][3];
				_mode = DisplayMode.Correct;
				_drawing = true;
				_inX = x;
				_inY = y;
				if (_listener != null)
					_listener.onPatternStart();
				cell = hitCell(x, y);
				if (cell != null)
					addCell(cell);
				invalidate();
				return true;
			case MotionEvent.ACTION_MOVE:
				_inX = x;
				_inY = y;
				cell = hitCell(x, y);
				if (cell != null)
					addCell(cell);
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				_drawing = false;
				if (!_pattern.isEmpty() && _listener != null)
					_listener.onPatternDetected(new ArrayList<Cell>(_pattern));
				invalidate();
				return true;
			case MotionEvent.ACTION_CANCEL:
				clearPattern();
				return true;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float r = radius();
		int color = _mode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_PATH;

		// the path, from cell to cell and on to the finger while drawing
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(r / 2);
		_paint.setColor(color);
		for (int i = 1; i < _pattern.size(); i++) {
			Cell a = _pattern.get(i - 1);
			Cell b = _pattern.get(i);
			canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), _paint);
		}
		if (_drawing && !_pattern.isEmpty()) {
			Cell last = _pattern.get(_pattern.size() - 1);
			canvas.drawLine(centerX(last.column), centerY(last.row), _inX, _inY, _paint);
		}

		// the dots: a ring for each cell, filled once the cell is part of the pattern
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				_paint.setStyle(Paint.Style.STROKE);
				_paint.setStrokeWidth(r / 4);
				_paint.setColor(_drawn[row][column] ? color : COLOR_CIRCLE);
				canvas.drawCircle(centerX(column), centerY(row), r * 2, _paint);
				if (_drawn[row][column]) {
					_paint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(centerX(column), centerY(row), r, _paint);
				}
			}
		}
	}
}
