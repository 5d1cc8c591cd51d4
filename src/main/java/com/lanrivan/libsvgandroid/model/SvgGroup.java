/*
 * Holds an ordered list of child items and forwards work to them: drawing, bounds, caching and id
 * searches all walk the children in list order, recursing into nested groups. Transform setters
 * store the group's own values, then push a combined value down, with translations added and
 * scales multiplied. Each leaf therefore holds its ancestors' total as its parent transform. Those
 * pushes do not rebuild leaf caches by themselves, so cacheData, or a leaf setter that caches,
 * must run before drawing or bounds reflect the change. Copying duplicates every child, so a copy
 * and its source share no children.
 */
package com.lanrivan.libsvgandroid.model;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A group of items.
 *
 */
public class SvgGroup extends SvgItem {
	
	public static final String XMLNAME = "g";
	
	/**
	 * The actual lines, paths, rects, etc
	 */
	protected List<SvgItem> mChildren;
	
	public SvgGroup()
	{
		super();
		mChildren = new ArrayList<SvgItem>();
	}
	
	public SvgGroup(SvgGroup instance)
	{
		super(instance);
		mChildren = new ArrayList<SvgItem>();
		
		for(SvgItem c : instance.mChildren)
		{
			mChildren.add(c.duplicate());
		}
	}
	
	@Override
	public SvgGroup duplicate() {
		return new SvgGroup(this);
	}
	
	public SvgItem addItem(SvgItem i){
		mChildren.add(i);
		
		// Since add appends, the last element is the item just passed in, returned so callers can
		// keep working with it.
		return mChildren.get(mChildren.size() - 1);
	}
	
	public void removeAllChildItems(){
		mChildren.clear();
	}
	
	@Override
	public SvgItem findItemById(String itemId){
		SvgItem si = null;
		// A matching own id returns the group itself before any child is searched. Otherwise the
		// first match in a depth-first, list-order walk wins, and a null id never matches.
		if(mId == null || mId.equals(itemId) == false){
			if(mChildren != null){
				for(SvgItem it : mChildren){
					si = it.findItemById(itemId);
					if(si != null){
						return si;
					}
				}
			}
			return null;
		}
		return this;

	}
	
	public SvgGroup optFindGroupById(String id){
		SvgItem si = this.findItemById(id);
		
		// Returns null both when nothing has the id and when the match is a leaf rather than a
		// group.
		if(si != null && si instanceof SvgGroup){
			return (SvgGroup) si;
		}
		
		return null;
	}

	
	@Override
	public void setTranslate(float tx, float ty){

		mTx = tx;
		mTy = ty;
		
		for(SvgItem i : mChildren){
			// Children receive the group's total offset: with mTx 10 and mTxParent 5, each child's
			// parent translation becomes 15.
			i.setTranslateParent(mTx + mTxParent, mTy + mTyParent);
		}
	}
	
	@Override
	public void setTranslateParent(float tx, float ty){
		mTxParent = tx;
		mTyParent = ty;
		
		for(SvgItem i : mChildren){
			i.setTranslateParent(mTx + mTxParent, mTy + mTyParent);
		}
	}
	
	@Override
	public void setScale(float scale){
		
		mScale = scale;
		
		for(SvgItem i : mChildren){
			// Scales compose by product: a group scale of 2 under a parent scale of 0.5 gives
			// children a parent scale of 1.
			i.setScaleParent(mScale * mScaleParent);
		}

	}
	
	@Override
	public void setScaleParent(float scale){
		
		mScaleParent = scale;
		
		for(SvgItem i : mChildren){
			i.setScaleParent(mScale * mScaleParent);
		}
	}
	
	@Override
	public void setRotation(float rotation){
		mRotation = rotation;
		
		for(SvgItem i : mChildren){
			i.setRotationParent(mRotation);
		}
	}
	
	@Override
	public void setRotationParent(float rotation){
		mRotationParent = rotation;
		
		for(SvgItem i : mChildren){
			i.setRotationParent(mRotation + mRotationParent);
		}

	}
	
	@Override
	public void setRotationPtX(float rpx){
		mRotationPtX = rpx;
		
		for(SvgItem i : mChildren){
			// The pivot is handed down unchanged rather than combined with any parent value.
			i.setRotationPtX(rpx);
		}
	}
	
	@Override
	public void setRotationPtY(float rpy){
		mRotationPtY = rpy;
		
		for(SvgItem i : mChildren){
			i.setRotationPtY(rpy);
		}
	}
	
	public void updateTranslateByX(float tx, float ty){
		setTranslate(mTx + tx, mTy + ty);
	}
	
	
	@Override 
	public void setParentTrasform(boolean cacheNow, float tx, float ty, float scale, float rotation){
		
		mTxParent = tx;
		mTyParent = ty;
		mScaleParent = scale;
		mRotationParent = rotation;
		
		for(SvgItem i : mChildren){
			// cacheNow is passed through without caching the group itself, since here cacheData
			// only forwards to children.
			i.setParentTrasform(cacheNow, mTx + mTxParent, mTy + mTyParent, mScale * mScaleParent, mRotation + mRotationParent);
		}
		
	}
	
	@Override 
	public void copyTransformFrom(SvgItem i){
		
		super.copyTransformFrom(i);

		for(SvgItem si : mChildren){
			// Children are updated with false, so their caches stay stale until cacheData is
			// called.
			si.setParentTrasform(false, mTx + mTxParent, mTy + mTyParent, mScale * mScaleParent, mRotation + mRotationParent);
		}
		
	}
	
	@Override
	public void removeTransforms(){
		super.removeTransforms();
		
		for(SvgItem i : mChildren){
			// Recurses so every descendant, not only this group, drops its translation and scale.
			i.removeTransforms();
		}
	}
	
	@Override
	public void cacheData(){
		
		for(SvgItem i : mChildren){
			i.cacheData();
		}
	}

	
	public int getChildCount(){
		return mChildren.size();
	}
	
	public SvgItem getChildAt(int pos){
		// Indexes at or past the end give null; a negative index reaches ArrayList.get and throws
		// IndexOutOfBoundsException.
		if(pos < mChildren.size()){
			return mChildren.get(pos);
		}
		return null;
	}
	
	@Override
	public void draw(Canvas canvas, Paint paint) {
		// A hidden group skips its whole subtree, whatever the children's own display flags, and
		// all children draw with the one Paint passed in.
		if(getDisplay()){
			for(SvgItem i : mChildren){
					i.draw(canvas, paint);
			}
		}
	}
	
	@Override
	public void computeMaxBounds(RelBounds bounds){
		
		
		for(SvgItem i : mChildren){
			
			// All children widen the same bounds object, so an empty group leaves it as it
			// arrived.
			i.computeMaxBounds(bounds);
			
		}
	}
	
	/**
	 * out must arrive with a left value that any real item beats. A nested group's best is
	 * compared against out like any leaf.
	 */
	public SvgItem findLeftMostItem(RelBounds out){
		SvgItem item = null;
	
		for(SvgItem i : mChildren){
			
			// Each child is measured into a fresh bounds object, so one child's extent does not
			// leak into the next comparison.
			RelBounds lcl = new RelBounds();
			
			if(i instanceof SvgGroup){
				SvgItem bestg = ((SvgGroup) i).findLeftMostItem(lcl);
				if(bestg != null && lcl.getLeft() < out.getLeft()){
					item = bestg;
					// Storing the winning edge in out makes later children, and the enclosing loop
					// when this call is nested, compare against it.
					out.setVals(lcl.getLeft(), 0, 0, 0);
				}
			}else{
				i.computeMaxBounds(lcl);
				if(lcl.getLeft() < out.getLeft()){
					item = i;
					out.setVals(lcl.getLeft(), 0, 0, 0);
				}
			}
			
			
		}
		
		return item;
	}

	/**
	 * Same rule as findLeftMostItem, on the right edge.
	 */
	public SvgItem findRightMostItem(RelBounds out){
		SvgItem item = null;
	
		for(SvgItem i : mChildren){
			
			RelBounds lcl = new RelBounds();
			
			if(i instanceof SvgGroup){
				SvgItem bestg = ((SvgGroup) i).findRightMostItem(lcl);
				if(bestg != null && lcl.getRight() > out.getRight()){
					item = bestg;
					out.setVals(0, 0, lcl.getRight(), 0);
				}
			}else{
				i.computeMaxBounds(lcl);
				if(lcl.getRight() > out.getRight()){
					item = i;
					out.setVals(0, 0, lcl.getRight(), 0);
				}
			}
			
			
		}
		
		return item;
	}
	
	public void findItemsByPattern(Pattern pattern, List<SvgItem> items){
		// The group's own id is tested before its children, so a matching group lands in items
		// ahead of its descendants. Nested groups test their own ids through the recursive call.
		if(getId() != null && pattern.matcher(getId()).matches()){
			items.add(this);
		}
		
		for(SvgItem i : mChildren){
			
			if(i instanceof SvgGroup){
				((SvgGroup) i).findItemsByPattern(pattern, items);
			}else if(i.getId() != null && pattern.matcher(i.getId()).matches()){
				items.add(i);
			}
			
		}

	}
	
	public void findItemsContaining(String matchId, List<SvgItem> items){
		// Uses a substring test instead of a regex; otherwise the walk mirrors findItemsByPattern.
		if(getId() != null && getId().contains(matchId)){
			items.add(this);
		}
		
		for(SvgItem i : mChildren){
			
			if(i instanceof SvgGroup){
				((SvgGroup) i).findItemsContaining(matchId, items);
			}else if(i.getId() != null && i.getId().contains(matchId)){
				items.add(i);
			}
			
		}
	}
	
	public void toString(StringBuilder sb, String indent){
		
		sb.append(indent);
		sb.append("<g>");
		sb.append(" id: ");
		sb.append(mId);
		sb.append("\n");

		for(SvgItem i : mChildren){
			// Each nesting level adds two spaces of indent, and every child ends with a newline
			// before the closing tag.
			i.toString(sb, indent + "  ");
			
			sb.append("\n");
			
		}
		
		sb.append(indent);
		sb.append("</g>");
	}
	
	
}
