package com.melvarix.controller.android.drawables;

import android.graphics.Path;

/**
 * Builds a Path from SVG-like path data with absolute commands: M x y, L x y, H x, V y,
 * C x1 y1 x2 y2 x y and Z, plus R cx cy r for a whole circle. Commands and numbers are separated
 * by spaces or commas. Numbers following a command's own repeat it (after M, as L).
 */
final class PathParser {

    private PathParser() {
    }

    static Path createPathFromPathData(String pathData) {
        final Path path = new Path();
        final String[] tokens = pathData.trim().split("[\\s,]+");
        float x = 0, y = 0, startX = 0, startY = 0;
        char command = 0;
        int i = 0;
        while (i < tokens.length) {
            if (Character.isLetter(tokens[i].charAt(0))) {
                command = tokens[i++].charAt(0);
            }
            switch (command) {
                case 'M':
                    x = startX = Float.parseFloat(tokens[i]);
                    y = startY = Float.parseFloat(tokens[i + 1]);
                    path.moveTo(x, y);
                    i += 2;
                    command = 'L';
                    break;
                case 'L':
                    x = Float.parseFloat(tokens[i]);
                    y = Float.parseFloat(tokens[i + 1]);
                    path.lineTo(x, y);
                    i += 2;
                    break;
                case 'H':
                    x = Float.parseFloat(tokens[i++]);
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = Float.parseFloat(tokens[i++]);
                    path.lineTo(x, y);
                    break;
                case 'C':
                    x = Float.parseFloat(tokens[i + 4]);
                    y = Float.parseFloat(tokens[i + 5]);
                    path.cubicTo(Float.parseFloat(tokens[i]), Float.parseFloat(tokens[i + 1]),
                            Float.parseFloat(tokens[i + 2]), Float.parseFloat(tokens[i + 3]), x, y);
                    i += 6;
                    break;
                case 'R':
                    path.addCircle(Float.parseFloat(tokens[i]), Float.parseFloat(tokens[i + 1]),
                            Float.parseFloat(tokens[i + 2]), Path.Direction.CW);
                    i += 3;
                    break;
                case 'Z':
                    path.close();
                    x = startX;
                    y = startY;
                    // Z takes no numbers, so a number right after it is an error below.
                    command = 0;
                    break;
                default:
                    throw new IllegalArgumentException("Bad path data near token " + i + ": " + pathData);
            }
        }
        return path;
    }
}
