/*
 * Container node that forwards bounds computation, drawing and scaling to its children in list
 * order, and searches its subtree by id. Scale reaches children as a single product. A group keeps
 * its own scaleX and scaleY and passes scaleX times scaleY down through setScale, so nested groups
 * multiply scales level by level.
 */
package app.svg;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class SvgGroup extends SvgNode
{
    /**
     * Kept in insertion order, which is also the drawing order: later children paint over earlier
     * ones.
     */
    protected List<SvgNode> children = new ArrayList<SvgNode>();

    public SvgGroup()
    {
        super();
    }

    @Override
    public void computeBounds()
    {
        for (SvgNode child : children)
        {
            child.computeBounds();
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint)
    {
        // A hidden group skips its whole subtree, whatever the children's own visibility.
        if (!isVisible())
        {
            return;
        }

        for (SvgNode child : children)
        {
            child.draw(canvas, paint);
        }
    }

    @Override
    public SvgNode findById(final String targetId)
    {
        // Depth-first: the group's own id is checked first, then each child in order, and the
        // first match is returned.
        if (id != null && id.equals(targetId))
        {
            return this;
        }
        else
        {
            if (children != null)
            {
                for (SvgNode child : children)
                {
                    SvgNode result = child.findById(targetId);

                    if (result != null)
                    {
                        return result;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void setScale(float scale)
    {
        this.scaleY = scale;

        for (SvgNode child : children)
        {
            // Each child gets the product as its scaleY, and a child group multiplies that by its
            // own scaleX for its own children. Example: scaleX 2 and scale 3 give the children 6.
            child.setScale(this.scaleX * this.scaleY);
        }
    }

    public SvgNode addChild(final SvgNode node)
    {
        children.add(node);

        // Returns the node just appended, which is the argument itself.
        return children.get(children.size() - 1);
    }

    /**
     * Unlike findById, this matches any id that contains targetId as a substring and collects
     * every match in pre-order, including nested groups themselves.
     */
    public void collectById(final String targetId, List<SvgNode> foundNodes)
    {
        if (this.getId() != null && this.getId().contains(targetId))
        {
            foundNodes.add(this);
        }

        for (SvgNode node : children)
        {
            if (node instanceof SvgGroup)
            {
                ((SvgGroup) node).collectById(targetId, foundNodes);
            }
            else
            {
                if (node.getId() != null && node.getId().contains(targetId))
                {
                    foundNodes.add(node);
                }
            }
        }
    }

    public SvgNode getChild(int idx)
    {
        // An index at or past the end gives null; a negative index still throws from the list.
        if (idx < children.size())
        {
            return children.get(idx);
        }
        else
        {
            return null;
        }
    }

    public int getChildCount()
    {
        return children.size();
    }

    public SvgGroup findGroup(String targetId)
    {
        final SvgNode foundNode = findById(targetId);

        if (foundNode != null)
        {
            // A match that is not a group yields null; the search does not go on to look for
            // another match.
            if (foundNode instanceof SvgGroup)
            {
                return (SvgGroup) foundNode;
            }
        }

        return null;
    }

    public void setScaleX(float scale)
    {
        this.scaleX = scale;

        for (SvgNode child : children)
        {
            child.setScale(this.scaleX * this.scaleY);
        }
    }
}
