/*
 * Stores the strokes drawn on a whiteboard as four parallel lists, where index i of the mode,
 * path, gesture paint and eraser paint lists together form one stroke. addmModel appends a stroke
 * and undo drops the newest. removeAll moves all strokes to matching backup lists, which undo
 * restores once the live lists are empty.
 */
package cn.ralbelio.whiteboard;

import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

class paintModel {
    private List<Paint> mGesturePaints;
    private List<Path> mPaths;
    private List<Paint> mEraserPaints;
    private List<Integer> mModes;
    private List<Paint> mGesturePaintsTMP;
    private List<Path> mPathsTMP;
    private List<Paint> mEraserPaintsTMP;

    private List<Integer> mModesTMP;

    public List<Paint> getMEraserPaints() {
        return mEraserPaints;
    }

    public List<Paint> getMGesturePaints() {
        return mGesturePaints;
    }

    public List<Path> getMPaths() {
        return mPaths;
    }

    public List<Integer> getMModes() {
        return mModes;
    }

    public paintModel() {
        mGesturePaints = new ArrayList<Paint>();
        mPaths = new ArrayList<Path>();
        mEraserPaints = new ArrayList<Paint>();
        mModes = new ArrayList<Integer>();
        mGesturePaintsTMP = new ArrayList<Paint>();
        mPathsTMP = new ArrayList<Path>();
        mEraserPaintsTMP = new ArrayList<Paint>();
        mModesTMP = new ArrayList<Integer>();
    }

    /**
     * All four lists grow together so their sizes stay equal, and callers read them through the
     * getters by shared index.
     */
    public void addmModel(int mMode, Path pathTMP, Paint mGesturePaint, Paint mEraserPaint) {
        mModes.add(mMode);
        mPaths.add(pathTMP);
        mGesturePaints.add(mGesturePaint);
        mEraserPaints.add(mEraserPaint);
    }

    // Moves everything into the backup lists so a later undo can restore it
    public Boolean removeAll(){
        // An empty board returns false and leaves the previous backup untouched, so clearing twice
        // in a row does not lose the first clearing.
        if(mModes.size()>0) {
                // Clearing the backup first means only the latest clearing can be undone.
                mModesTMP.clear();
                mPathsTMP.clear();
                mGesturePaintsTMP.clear();
                mEraserPaintsTMP.clear();

                mModesTMP.addAll(mModes);
                mPathsTMP.addAll(mPaths);
                mGesturePaintsTMP.addAll(mGesturePaints);
                mEraserPaintsTMP.addAll(mEraserPaints);

                mModes.clear();
                mPaths.clear();
                mGesturePaints.clear();
                mEraserPaints.clear();
                return true;
        }else{
            return false;
        }
    }

    // Drops the last stroke; when nothing is left, restores what removeAll cleared
    public Boolean undo(){
        // Example: with 3 strokes, removeAll leaves 0 live and 3 backed up; the next undo restores
        // all 3 and empties the backup, and a further undo drops the third stroke, leaving 2.
        if (mModes.size() > 0) {
            mModes.remove(mModes.size() - 1);
            mPaths.remove(mPaths.size() - 1);
            mGesturePaints.remove(mGesturePaints.size() - 1);
            mEraserPaints.remove(mEraserPaints.size() - 1);
            return true;
        } else  {
            int TT=mModes.size();
            if(mModesTMP.size()>0){
                mModes.addAll(mModesTMP);
                mPaths.addAll(mPathsTMP);
                mGesturePaints.addAll(mGesturePaintsTMP);
                mEraserPaints.addAll(mEraserPaintsTMP);

                mModesTMP.clear();
                mPathsTMP.clear();
                mGesturePaintsTMP.clear();
                mEraserPaintsTMP.clear();
                return true;
            }else {
                return false;
            }
        }
    }

}
