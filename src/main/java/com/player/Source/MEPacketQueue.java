/*
 * Fixed ring of frame references with one slot kept empty, so a queue built with len holds len-1
 * frames. deQueue returns null when the queue is empty, and clear only resets the indices.
 */
package com.player.Source;

public class MEPacketQueue {

	private TSourceFrame[] mqueue;
	private int length ;
	private int front,rear ;
	 
	public MEPacketQueue(final int len){ 
		length=len;
		mqueue= new TSourceFrame[length];
		front=0;	 
		rear =0;
	};

	// Drops the item silently when the queue is full.
	public void enQueue(final TSourceFrame item){
		if((rear+1)%length!=front){
			mqueue[rear]=item;
			rear=(rear+1)%length;
		}
		 
	}

	public TSourceFrame deQueue(){ 
		TSourceFrame item = null;
		if(size()== 0){
		}
  		else{ 
			item= mqueue[front];
			front=(front+1)%length; 
		} 
 		return  item;
	}

	public int size(){
		return (rear+length-front)%length;
	}
	
	public void clear() {
		front = 0;
		rear = 0;
	}

	public boolean isEmpty(){ 
		return( size()==0 );
	}

}
