// Stands in for a bitmap type of the same device printer SDK; a plain stand-in.
package com.dothantech.lpapi;

public interface IAtBitmap {
}
