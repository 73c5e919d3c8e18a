/**
 * Holds rows of short steps with a cursor, a mode byte and a rowLoaded flag. Every cursor move
 * (advance, skipGroup, setIndex) clears rowLoaded, and reset also zeroes index and mode.
 */
public final class FrameTable { //按组排列的帧步骤表
	public short[][] steps = null;
	public String[] names = null;
    public short index = 0;
    
    public byte mode = 0;
public boolean rowLoaded=false;
   
	public FrameTable() {
		this.reset();
	}

	public final void reset() {
		this.index = 0;
	this.mode=0;
    this.rowLoaded=false;
	}

	/**
	 * Any index move clears rowLoaded.
	 */
	public final void advance() {
		this.index++;
		this.rowLoaded=false;
	}
	public final void skipGroup() {
		//前进到下一组的起点（首项为 -100）
		do{
        this.index++;
        }
    while (this.steps[this.index][0] != -100);
this.rowLoaded=false;
	}

	public final void setIndex(short newIndex) {
		this.index=newIndex;
		this.rowLoaded=false;
	}
	public final void setMode(byte newMode){
	this.mode=newMode;	
	}
 
     public final String getName(short id){
	 return this.names[id];
 }
}
