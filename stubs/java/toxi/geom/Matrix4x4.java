/*
 * Stand-in for toxiclibs' Matrix4x4: identity and rotation about X, the members this project calls.
 */
package toxi.geom;

public class Matrix4x4 {
    public double[][] matrix = new double[4][4];

    public Matrix4x4() {
        for (int i = 0; i < 4; i++) matrix[i][i] = 1;
    }

    /** This matrix multiplied by a rotation of theta radians about the X axis, as a new matrix. */
    public Matrix4x4 getRotatedX(float theta) {
        double c = Math.cos(theta), s = Math.sin(theta);
        double[][] rot = {{1, 0, 0, 0}, {0, c, -s, 0}, {0, s, c, 0}, {0, 0, 0, 1}};
        Matrix4x4 result = new Matrix4x4();
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                double sum = 0;
                for (int k = 0; k < 4; k++) sum += matrix[i][k] * rot[k][j];
                result.matrix[i][j] = sum;
            }
        }
        return result;
    }
}
