/*
 * Circular byte buffer: writers append single bytes or whole arrays at rear, readers take bytes
 * from front, and GotoBack re-exposes bytes already read. One slot always stays empty, so a queue
 * of size n holds at most n-1 bytes.
 */
package com.player.Source;

import android.util.Log;

public class ArrayQueue {
	byte[] buffer;
	/**
	 * front is the next read index and rear the next write index; equal indices mean the queue is
	 * empty.
	 */
	int front, rear, size;
	
	public ArrayQueue(int sz) {
		size = sz;
		buffer = new byte[size];
		front = 0;
		rear = 0;
	}
	
	public boolean enqueue(final byte obj) {
		if ((rear + 1) % size == front) {		
			return false;
		} 
		else  {
			buffer[rear] = obj;
			rear = (rear + 1) % size;
			return true;
		}
	}
	
	/**
	 * Copies all of obj or nothing. Example with size 8, front 2, rear 6: length is 4, so a 3-byte
	 * array fits; 2 bytes go to slots 6 and 7, rear wraps to 0, then 1 byte goes to slot 0 and
	 * rear ends at 1.
	 */
	public boolean enqueue(byte[] obj) { 
		if ((rear + 1) % size == front) 			
			return false;	
		else if(obj.length >= size - length()) {		
			return false;
		}
		else if ((size - rear) >= obj.length) {
			System.arraycopy(obj, 0, buffer, rear, obj.length);	
			rear = (rear + obj.length) % size;	
		}
		else{
			int rearleft = size - rear;			
			System.arraycopy(obj, 0, buffer, rear, rearleft);
			rear = (rear + rearleft) % size;
			
			System.arraycopy(obj, rearleft, buffer, rear, obj.length - rearleft);
			rear = (rear + (obj.length - rearleft)) % size;
		}
			
		return true;
	}
	
	/**
	 * Works like the array form but copies only the first datalength bytes of obj, and logs each
	 * rejection.
	 */
	public boolean enqueue(byte[] obj,final int datalength) {
		if ((rear + 1) % size == front) {			
			Log.e("enqueueErro11", "datalength is: " + datalength + " size is :" + size + " front is :" + front);
			return false;
		}	
		else if(datalength   >= size - length()) {
			
			Log.e("enqueueErro22", "datalength is: " + datalength + " size is :" + size + " front is :" + front);
			return false;
		}
		else if ((size - rear) >= datalength) {
			System.arraycopy(obj, 0, buffer, rear, datalength);	
			rear = (rear + datalength) % size;	
		}
		else{
			int rearleft = size - rear;			
			System.arraycopy(obj, 0, buffer, rear, rearleft);
			rear = (rear + rearleft) % size;
			
			System.arraycopy(obj, rearleft, buffer, rear, datalength - rearleft);
			rear = (rear + (datalength - rearleft)) % size;
		}
		return true;
	}
	/**
	 * Returns -1 when the queue is empty.
	 */
	public byte dequeue() {
		byte item = -1;
		if (length() == 0){	
			return item;
		}else {
			if (front < 0 || front > size)
				Log.e("dequeue00", " size is :" + size + " front is :" + front);
			
			item = buffer[front];
			front = (front + 1) % size;
		}
		return item;
	}
	
	/**
	 * Returns null unless at least len bytes are queued; a read that crosses the end of the buffer
	 * is split into two copies.
	 */
	public byte[] dequeue(final int len) {
		int rearleft = size - front;
		byte[] returnarray = new byte[len];		
		if (length() == 0 || length() < len){	
			Log.e("dequeue", "len is: " + len + " length() is :" + length() + " front is :" + front);	
			return null;
		}			
		else{
			if (rearleft >= len) {
				System.arraycopy(buffer, front, returnarray, 0, len);
				front = (front + len) % size;
			}
			else{
				System.arraycopy(buffer, front, returnarray, 0, rearleft);
				System.arraycopy(buffer, 0, returnarray, rearleft, len - rearleft);
				front = (front + len) % size;
			}
		}
		return returnarray;
	}
	
	//Moves the read position back by offset and returns the new length.
	public int GotoBack(int offset) {
		// Example with size 8: front 1 and offset 3 give front 6. Only bytes that writers have not
		// yet overwritten come back intact.
		if (front >= offset) {
			front = front - offset;
		}
		else {
			front = front + size - offset;
			Log.e("ArrayQueue_GotoBack", "front is: " + front);
		}
		
		return (rear + size - front) % size;
	}
	

	public int length() {
		return (rear + size - front) % size;
	}
	
	public void clear() {
		front = 0;
		rear = 0;
	}
}
